/*
 * Lists the videos saved in the app's video directory as a two-column grid, once the storage
 * permission group is granted. initViews builds the adapter and grid, then asks for the
 * permission. A full grant loads the files, while a partial grant or a denial shows a message
 * whose button opens the settings. loadMediaFiles hands the loaded list to the adapter and then
 * updates the empty view. onResumeCheckPermission repeats the load whenever the permission is held
 * on return.
 */
package com.jalrovio.pomelo.video.activity.function

import androidx.recyclerview.widget.GridLayoutManager
import com.luck.picture.lib.PictureSelector
import com.jalrovio.pomelo.video.App
import com.jalrovio.pomelo.video.R
import com.jalrovio.pomelo.video.adapter.VideoAdapter
import com.jalrovio.pomelo.video.base.BaseActivity
import com.jalrovio.pomelo.video.entity.MediaModel
import com.jalrovio.pomelo.video.util.AppUtils
import permission.Permission
import permission.PermissionCallback
import permission.PermissionHelper
import kotlinx.android.synthetic.main.activity_my_video.*

class MyVideoActivity : BaseActivity() {

    private lateinit var adapter: VideoAdapter

    override fun getLayoutId() = R.layout.activity_my_video

    // Reads the adapter's count after a list is submitted, so an empty list shows the no-works
    // message in place of the grid.
    private fun updateEmptyView() {
        if (adapter.itemCount > 0) {
            empty_view.hide()
        } else {
            empty_view.show("还没有作品哦~", "")
        }
    }

    private fun loadMediaFiles() {
        AppUtils.loadVideos(this@MyVideoActivity, App.getContext().videoDir,
            object: AppUtils.LoadCallback {
                override fun onLoaded(videos: ArrayList<MediaModel>) {
                    println("videos: ${videos.size}")
                    adapter.submitList(videos)
                    updateEmptyView()
                }

            }
        )
    }

    private fun showPermissionDenied() {
        // The button opens the settings to grant the same permission set that initViews requests.
        empty_view.show(false, "未授予访问存储权限，无法查看我的视频", null,
            "去授权") { PermissionHelper.openSettings(this, Permission.Group.STORAGE) }
    }

    override fun initViews() {
        topbar.setTitle("我的视频")
        topbar.addLeftBackImageButton().setOnClickListener { finish() }
        adapter = VideoAdapter(mutableListOf())
        // Each tap casts the tapped item to MediaModel and hands its path to PictureSelector's
        // external video preview.
        adapter.setOnItemClickListener { _, _, position ->
            PictureSelector.create(this@MyVideoActivity).externalPictureVideo((adapter.getItem(position) as MediaModel).path)
        }
        recycler_my_video.layoutManager = GridLayoutManager(this, 2)
        recycler_my_video.adapter = adapter

        PermissionHelper
            .with(this)
            .permission(Permission.Group.STORAGE)
            .request(object : PermissionCallback {
                override fun onGranted(permissions: MutableList<String>?, all: Boolean) {
                    // all is false when only part of the storage group was granted, and that still
                    // counts as denied here.
                    if (all) {
                        loadMediaFiles()
                    } else {
                        showPermissionDenied()
                    }
                }

                override fun onDenied(permissions: MutableList<String>?, never: Boolean) {
                    super.onDenied(permissions, never)
                    showPermissionDenied()
                }
            })
    }

    // Reloads when the permission is held on return, such as after granting it in the settings,
    // and shows a loading state until the callback submits the list.
    override fun onResumeCheckPermission() {
        super.onResumeCheckPermission()
        if (PermissionHelper.isGranted(this, Permission.Group.STORAGE)) {
            empty_view.show(true, "正在加载...", null, null, null)
            loadMediaFiles()
        }
    }

}
