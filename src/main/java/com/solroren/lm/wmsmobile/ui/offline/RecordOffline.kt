/*
 * Records a photo while offline and hands it to the summary screen. On creation it stores the
 * device location and a local timestamp, then opens the camera to write a photo into a fixed file.
 * When the camera returns, the photo is compressed, decoded to a bitmap, saved through ImageUtils
 * to get a URI, and sent to RecordSummaryActivity with the stored coordinates and time, flagged as
 * offline. Location and time must be set before the photo result arrives, and onCreate does this
 * by filling them first. A cancelled camera, a returning summary screen or an unknown request code
 * finishes the activity.
 */
package com.solroren.lm.wmsmobile.ui.offline

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.Camera
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import com.solroren.lm.wmsmobile.R
import com.solroren.lm.wmsmobile.service.GPSTracker
import com.solroren.lm.wmsmobile.ui.RecordSummaryActivity
import com.solroren.lm.wmsmobile.utilities.DateUtils
import com.solroren.lm.wmsmobile.utilities.ImageUtils
import com.theartofdev.edmodo.cropper.CropImage
import id.zelory.compressor.Compressor
import java.io.File
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Calendar

class RecordOffline : AppCompatActivity() {
    private var selectedImagePath: String? = null
    private var bitmap : Bitmap? = null
    /**
     * Latitude and longitude are kept as strings. They are read once in onCreate and passed
     * unchanged into the summary extras.
     */
    private var mLat: String = ""
    private var mLong: String = ""
    /**
     * The capture time in "yyyy-MM-dd HH:mm:ss". gotoSummary parses it with the same pattern, so
     * the two patterns must stay in step.
     */
    private var myServerDateTime: String = ""
    /**
     * URI of the saved bitmap. It is sent as photoURI, so it is set on the camera path before
     * gotoSummary runs.
     */
    private var bitmapURI: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Location and time are stored before the camera opens, so they reflect when the capture
        // started, not when the result came back.
        getLatLong()
        getDateTime()
        takePhoto()
    }

    private fun getDateTime() {
        // Formats in the device's default locale and time zone.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val currentDateTime = sdf.format(Calendar.getInstance().time)
        myServerDateTime = currentDateTime
    }

    private fun getLatLong() {
        val gps = GPSTracker(this)
        this.mLat = gps.latitude.toString()
        this.mLong = gps.longitude.toString()
    }

    /**
     * Builds the extras for the summary screen. Site id, name, timezone and inArea are sent as
     * empty strings, and only the coordinates, remark and time carry values.
     */
    private fun gotoSummary(tmpUri: Uri, locationNameStr: String) {
        val siteId = ""
        val siteLat = mLat
        val siteLng = mLong
        val siteName = ""
        val siteGMT = ""
        val siteID = ""
        val inArea = ""

        val serverDateTime = myServerDateTime
        val remarkStatus = locationNameStr

        val thisActivity = this
        val intent = Intent(thisActivity, RecordSummaryActivity::class.java)
        intent.putExtra("imageURI", tmpUri.toString())
        intent.putExtra("photoURI", bitmapURI.toString())
        intent.putExtra("siteId", siteId)
        intent.putExtra("siteLat", siteLat)
        intent.putExtra("siteLng", siteLng)
        intent.putExtra("siteName", siteName)
        intent.putExtra("inArea", inArea)
        intent.putExtra("timezoneGMT", siteGMT)
        intent.putExtra("remarkStatus", remarkStatus)
        intent.putExtra("timezoneID", siteID)
        // realDate and realTime are the same stored timestamp reformatted. For example, "...
        // 14:30:05" yields a realTime of "14:30:05".
        intent.putExtra("realDate", DateUtils.parse(serverDateTime, "yyyy-MM-dd HH:mm:ss", "EEEE, dd MMM yyyy"))
        intent.putExtra("realTime", DateUtils.parse(serverDateTime, "yyyy-MM-dd HH:mm:ss", "HH:mm:ss"))
        intent.putExtra("serverTime", serverDateTime)
        intent.putExtra("offline", true)
        // Started for a result with SUMMARY_DONE, so coming back from the summary screen also
        // finishes this activity.
        startActivityForResult(intent, SUMMARY_DONE)
    }

    /**
     * Rotates the whole bitmap with a matrix, and createBitmap sizes the output to the rotated
     * bounds. A 90 or 270 degree turn swaps width and height, so 800x600 becomes 600x800. The
     * final true turns on filtering while resampling.
     */
    private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(
            source,
            0,
            0,
            source.width,
            source.height,
            matrix,
            true
        )
    }

    private fun takePhoto() {
        // open camera for take photo
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // These front-camera keys are not part of the MediaStore capture contract, so a camera app
        // may ignore them. Newer SDKs get two extra keys on top of CAMERA_FACING.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            cameraIntent.putExtra(
                "android.intent.extras.CAMERA_FACING",
                Camera.CameraInfo.CAMERA_FACING_FRONT
            )
            cameraIntent.putExtra(
                "android.intent.extras.LENS_FACING_FRONT",
                1
            )
            cameraIntent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true)
        } else {
            cameraIntent.putExtra(
                "android.intent.extras.CAMERA_FACING",
                Camera.CameraInfo.CAMERA_FACING_FRONT
            )
        }

        val thisActivity = this
        // The fixed name means each capture overwrites the last one. onActivityResult looks for
        // this same name.
        val file = File(thisActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "record.jpg")
        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The authority string must match the FileProvider registered for the app, or
        // getUriForFile throws.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(applicationContext, "com.solroren.lm.wmsmobile_file", file))
        startActivityForResult(cameraIntent, REQUEST_CAMERA)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cleared before any result is handled, so values from an earlier round are not reused.
        bitmap = null
        selectedImagePath = null

        when (requestCode) {
            REQUEST_CAMERA -> {
                if (resultCode == RESULT_OK) {
                    // Starts from the pictures directory and swaps in the file named record.jpg if
                    // the listing contains it.
                    var file = File(this.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString())
                    val files: Array<File> = file.listFiles()

                    for (f in files) {
                        if (f.name == "record.jpg") {
                            file = f
                            break
                        }
                    }

                    if (!file.exists()) {
                        Toast.makeText(baseContext, "Error while capturing image", Toast.LENGTH_LONG).show()
                        return
                    }

                    val absolutePath = file.absolutePath
                    val filePath = File(absolutePath)
                    try {
                        // Compresses the captured file into a new file, which is then opened as a
                        // stream.
                        val compressedImageFile = Compressor(this).compressToFile(filePath)
                        val imageStream: InputStream? = this.contentResolver.openInputStream(Uri.fromFile(compressedImageFile))

                        // Above API 23 the compressed file is decoded as it is. On 23 and below
                        // the photo is compressed straight to a bitmap and turned by the EXIF
                        // orientation of the captured file.
                        val bitmap: Bitmap = if (Build.VERSION.SDK_INT > 23) {
                            val exif = imageStream!!.use { ExifInterface(it) }
                            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
                            val compressedImage = BitmapFactory.decodeFile(compressedImageFile.absolutePath)
                            compressedImage
                        } else {
                            imageStream?.close()
                            val compressedImage: Bitmap = Compressor(this).compressToBitmap(filePath)
                            val orientation = ExifInterface(absolutePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)

                            // Maps the EXIF rotation tags to degrees. Flipped, normal or undefined
                            // orientations return the bitmap unrotated.
                            when (orientation) {
                                ExifInterface.ORIENTATION_ROTATE_90 -> {
                                    rotateImage(compressedImage, 90f)
                                }
                                ExifInterface.ORIENTATION_ROTATE_270 -> {
                                    rotateImage(compressedImage, 270f)
                                }
                                ExifInterface.ORIENTATION_ROTATE_180 -> {
                                    rotateImage(compressedImage, 180f)
                                }
                                else -> compressedImage
                            }
                        }

                        // Saves the bitmap through ImageUtils to obtain a URI. A null result
                        // returns without navigating or finishing.
                        bitmapURI = ImageUtils.getImageUri(this@RecordOffline, bitmap)

                        if (bitmapURI == null) {
                            return
                        }

                        val locationNameStr: String = getString(R.string.required)
                        var tmpUri = bitmapURI
                        gotoSummary(tmpUri!!, locationNameStr)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Toast.makeText(baseContext, "Error while capturing image", Toast.LENGTH_LONG).show()
                        finish()
                    }
                } else {
                    finish()
                }
            }
            // Handles a CropImage result. Success sends the cropped URI to the summary as
            // imageURI, a crop error only shows a toast and leaves the activity open, and a null
            // data intent finishes.
            CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> {
                var locationNameStr = ""
                if (data != null) {
                    val result = CropImage.getActivityResult(data)
                    when (resultCode) {
                        RESULT_OK -> {
                            val resultUri = result.uri
                            locationNameStr = this.getString(R.string.required)
                            gotoSummary(resultUri, locationNameStr)
                        }
                        CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE -> {
                            val error = result.error
                            Toast.makeText(this, "Cropped error: $error", Toast.LENGTH_LONG).show()
                        }
                    }
                } else {
                    finish()
                }
            }
            SUMMARY_DONE -> {
                this.finish()
            }
            else -> {
                finish()
            }
        }
    }

    /**
     * Request codes that tell the camera and summary results apart in onActivityResult.
     * SUMMARY_DONE is public, and REQUEST_CAMERA is private.
     */
    companion object {
        const val SUMMARY_DONE = 5
        private const val REQUEST_CAMERA = 2
    }
}
