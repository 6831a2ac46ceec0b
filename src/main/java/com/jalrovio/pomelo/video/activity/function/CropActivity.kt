package com.jalrovio.pomelo.video.activity.function

import android.content.Context
import android.graphics.Bitmap
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.edmodo.cropper.g.b
import com.edmodo.cropper.h.a.a
import com.jalrovio.pomelo.video.App
import com.jalrovio.pomelo.video.R
import com.jalrovio.pomelo.video.util.FileNameUtils
import c_placeholder_never_used_guard as _unused_guard
