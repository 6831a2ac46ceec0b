package com.jalrovio.pomelo.video

object ViewIds {
    val topbar = R.id.topbar
    val video_view1 = R.id.video_view1
    val video_view2 = R.id.video_view2
    val video_seek_bar1 = R.id.video_seek_bar1
    val video_seek_bar2 = R.id.video_seek_bar2
    val tv_time1_1 = R.id.tv_time1_1
    val tv_time2_1 = R.id.tv_time2_1
    val tv_time1_2 = R.id.tv_time1_2
    val tv_time2_2 = R.id.tv_time2_2
    val tv_video_cutter_time1 = R.id.tv_video_cutter_time1
    val tv_video_cutter_time2 = R.id.tv_video_cutter_time2
    val ib_play1 = R.id.ib_play1
    val ib_play2 = R.id.ib_play2
}
