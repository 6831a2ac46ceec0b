/*
 * Template base for screens. onCreate sets the subclass's layout, fills the two context fields,
 * then calls initViews. Every onResume calls a permission hook that is empty by default.
 */
package com.jalrovio.pomelo.video.base

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity() {

    lateinit var mContext: Context
    lateinit var mActivity: Activity

    abstract fun getLayoutId(): Int

    abstract fun initViews()

    open fun onResumeCheckPermission() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        mContext = this
        mActivity = this
        // initViews runs last so the views and both fields are ready when it runs.
        initViews()
    }

    override fun onResume() {
        super.onResume()
        onResumeCheckPermission()
    }
}
