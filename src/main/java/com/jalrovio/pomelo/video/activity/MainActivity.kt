/*
 * Builds the home screen: twelve tool entries laid out in a paged grid with a two-dot page
 * indicator, and a top-bar button that opens the personal center. A tap is routed by its list
 * position. Three positions open a picker for several images, for two videos, or the saved-videos
 * screen directly. Every other position first picks one video and then hands the path and the
 * entry's title to the matching tool screen. The order of the menu list, the position checks in
 * the click handler and the index table in launchByIndex must be kept in step.
 */
package com.jalrovio.pomelo.video.activity

import com.gcssloop.widget.PagerGridLayoutManager
import com.gcssloop.widget.PagerGridSnapHelper
import com.jalrovio.pomelo.video.R
import com.jalrovio.pomelo.video.activity.function.CcActivity
import com.jalrovio.pomelo.video.activity.function.CutActivity
import com.jalrovio.pomelo.video.activity.function.InvertedActivity
import com.jalrovio.pomelo.video.activity.function.JoinerActivity
import com.jalrovio.pomelo.video.activity.function.MirrorActivity
import com.jalrovio.pomelo.video.activity.function.MuteActivity
import com.jalrovio.pomelo.video.activity.function.MyVideoActivity
import com.jalrovio.pomelo.video.activity.function.RotateActivity
import com.jalrovio.pomelo.video.activity.function.SlowFastActivity
import com.jalrovio.pomelo.video.activity.function.ToGifActivity
import com.jalrovio.pomelo.video.activity.function.ToVideoActivity
import com.jalrovio.pomelo.video.adapter.MainModelAdapter
import com.jalrovio.pomelo.video.base.BaseActivity
import com.jalrovio.pomelo.video.entity.MainModel
import com.jalrovio.pomelo.video.util.MediaPicker
import kotlinx.android.synthetic.main.activity_main.*
import org.jetbrains.anko.startActivity

class MainActivity : BaseActivity(),PagerGridLayoutManager.PageListener{

    override fun getLayoutId() = R.layout.activity_main

    /**
     * Maps a menu position to the tool screen that takes a single picked video. Positions 3, 9 and
     * 11 are absent because the click handler deals with them before a video is picked, so they
     * never reach this method. An index with no branch does nothing. Positions 0 and 5 both go to
     * CcActivity through its launcher object, while the others call a static start.
     */
    private fun launchByIndex(index:Int, path:String, title: String) {
        when (index) {
            0 -> CcActivity.launcher.start(this, path, title)
            1 -> ToGifActivity.start(this, path, title)
            2 -> MirrorActivity.start(this, path, title)
            4 -> InvertedActivity.start(this, path, title)
            5 -> CcActivity.launcher.start(this, path, title)
            6 -> CutActivity.start(this, path, title)
            7 -> SlowFastActivity.start(this, path, title)
            8 -> MuteActivity.start(this, path, title)
            10 -> RotateActivity.start(this, path, title)
        }
    }

    /**
     * List order is the contract: an entry's index is the position that the click handler and
     * launchByIndex switch on, so inserting or moving an entry shifts which screen each tile
     * opens.
     */
    private fun buildMenuItems(): ArrayList<MainModel> {
        val modelArr = arrayOf(
                MainModel(R.mipmap.ic_main01, "视频剪辑"),
                MainModel(R.mipmap.ic_main02, "视频转GIF"),
                MainModel(R.mipmap.ic_main03, "视频镜像"),
                MainModel(R.mipmap.ic_main04, "图片转视频"),
                MainModel(R.mipmap.ic_main05, "视频倒放"),
                MainModel(R.mipmap.ic_main06, "视频裁剪"),
                MainModel(R.mipmap.ic_main07, "时长剪辑"),
                MainModel(R.mipmap.ic_main08, "快放慢放"),
                MainModel(R.mipmap.ic_main09, "视频静音"),
                MainModel(R.mipmap.ic_main10, "视频拼接"),
                MainModel(R.mipmap.ic_main11, "视频旋转"),
                MainModel(R.mipmap.ic_main12, "我的视频"))

        return arrayListOf(*modelArr)
    }

    private fun setupMainList() {
        topBarLayout.setTitle(R.string.app_name)

        topBarLayout.addRightImageButton(R.mipmap.ic_main_mine, R.id.top_bar_right_image).setOnClickListener {
            this@MainActivity.startActivity<MineActivity>()
        }


        // With 2 rows and 3 columns, each page holds 6 tiles, so the 12 entries fill exactly two
        // pages, matching the two indicator views updated in onPageSelect.
        val manager= PagerGridLayoutManager(2,3, 1)
        manager.setPageListener(this)
        recycler_main.layoutManager=manager
        //配合PagerGridLayoutManager
        PagerGridSnapHelper().attachToRecyclerView(recycler_main)
        // The snap helper is attached before the adapter is set.
        val adapter= MainModelAdapter(buildMenuItems())
        // The title is read from the tapped item and passed on, so each tool screen shows the same
        // caption as its tile.
        adapter.setOnItemClickListener { _, _, position ->
            val title=(adapter.getItem(position) as MainModel).title
            when(position){
                3->{//图片列表

                    // Up to 50 images can be chosen, and the callback receives the whole
                    // selection.
                    MediaPicker.pickImages(this, 50){
                        ToVideoActivity.start(this@MainActivity, it,title)
                    }
                }
                9->//拼接
                    MediaPicker.pickVideos(this, 2){
                        JoinerActivity.start(this@MainActivity,it,title)
                    }
                11->{
                    this@MainActivity.startActivity<MyVideoActivity>()
                }
                else ->{//视频
                    MediaPicker.pickVideo(this@MainActivity){
                        launchByIndex(position,it,title)
                    }
                }
            }

        }

        recycler_main.adapter=adapter
    }

    override fun initViews() {
        // Fades the home screen in over whatever screen started it.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)

        setupMainList()
    }


    override fun onPageSizeChanged(pageSize: Int) {
    }
    /**
     * Page 0 lights the first dot; any other page index lights the second, which fits because the
     * grid only has two pages.
     */
    override fun onPageSelect(pageIndex: Int) {
        v_main_page1.isSelected = pageIndex == 0
        v_main_page2.isSelected = !v_main_page1.isSelected
    }
}
