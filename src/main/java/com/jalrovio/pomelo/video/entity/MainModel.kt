/*
 * Pairs an integer icon value with a title, both fixed at construction.
 */
package com.jalrovio.pomelo.video.entity

class MainModel(val icon: Int, val title: String)
