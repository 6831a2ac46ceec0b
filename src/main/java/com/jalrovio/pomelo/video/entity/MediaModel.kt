/*
 * Holds the file path of one listed video.
 */
package com.jalrovio.pomelo.video.entity

class MediaModel(val path: String)
