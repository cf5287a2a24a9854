/*
 * Full-screen image viewer: the caller passes a JSON array of image URLs as the "images" extra and
 * a start position as "index". onCreate draws under a transparent status bar, parses the list and
 * hands it to the slider adapter. It then sets the slider's indicator and animation options and
 * steps forward to the requested image. The back control finishes the activity.
 */
package com.solroren.lm.wmsmobile.ui

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.ui.adapter.SliderAdapterExample
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType
import com.smarteist.autoimageslider.SliderAnimations
import com.smarteist.autoimageslider.SliderView

class ImageSliderActivity : AppCompatActivity() {

    /**
     * Lets the layout extend under the status bar: API 19 and 20 get the translucent status flag,
     * API 19 and up request a fullscreen, stable layout, and API 21 and up swap the translucent
     * flag for a transparent status bar colour.
     */
    private fun setStatusBar(){
        if (Build.VERSION.SDK_INT in 19..20) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }

        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }

        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            getWindow().statusBarColor = Color.TRANSPARENT
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBar()
        setContentView(R.layout.activity_image_slider)

        val adapter = SliderAdapterExample(this)

        val intent = getIntent()
        val imageUrls = intent?.getStringExtra("images")

        // Stays null when the extra is absent; the TypeToken keeps the ArrayList<String> element
        // type for Gson.
        val images: java.util.ArrayList<String>? = if(intent == null || imageUrls == null) null else Gson().fromJson(imageUrls, object : TypeToken<ArrayList<String>>() {}.type)
        val currentImagePosition: Int? = intent?.getIntExtra("index", 0)

        adapter.renewItems(images)

        findViewById<SliderView>(R.id.imageSlider).setSliderAdapter(adapter)
        findViewById<SliderView>(R.id.imageSlider).setIndicatorAnimation(IndicatorAnimationType.WORM)
        findViewById<SliderView>(R.id.imageSlider).setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION)
        findViewById<SliderView>(R.id.imageSlider).setAutoCycleDirection(SliderView.AUTO_CYCLE_DIRECTION_BACK_AND_FORTH)

        findViewById<SliderView>(R.id.imageSlider).setIndicatorSelectedColor(Color.WHITE)
        findViewById<SliderView>(R.id.imageSlider).setIndicatorUnselectedColor(Color.GRAY)

        // The loop runs size minus 1 times and slides once for every i below the index, so the
        // slider ends on the smaller of index and size minus 1: 5 images with index 3 give 3
        // slides, index 9 gives 4 slides to the last image, and zero or one image gives none.
        for (i in 0 until ( if( images == null ) 0 else images.size.minus(1) ) ) {  // start index of sliderview is 0
            if (i < currentImagePosition ?: 0) findViewById<SliderView>(R.id.imageSlider).slideToNextPosition()
        }

        findViewById<LinearLayout>(R.id.iv_back).setOnClickListener {
            finish()
        }

    }

    /**
     * Parses a JSON array string into an ArrayList<String> with the same TypeToken approach as
     * onCreate.
     */
    private fun <T> fromJson(gson: Gson, json: String): ArrayList<String> {
        return gson.fromJson<ArrayList<String>>(json, object : TypeToken<ArrayList<String>>() {}.type)
    }
}
