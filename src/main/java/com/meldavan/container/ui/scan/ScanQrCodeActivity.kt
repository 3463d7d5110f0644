/*
 * Lets the user pick a gallery image, decodes a barcode from it with ZXing, and returns the text
 * to the caller as extra "code" with RESULT_OK, then finishes. An image without a readable code
 * only shows a toast, and the screen stays open. Tapping album_layout starts the picker under
 * request code 17. onActivityResult ignores any other request code, a cancelled pick and a missing
 * Uri.
 */
package com.meldavan.container.ui.scan

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.meldavan.container.R

// 二维码扫描: 从相册选择图片并识别, 结果以 extra "code" 返回
class ScanQrCodeActivity : AppCompatActivity() {

    companion object {
        private const val ALBUM_REQUEST_CODE = 17
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_qr_code)
        findViewById<View>(R.id.album_layout).setOnClickListener {
            startActivityForResult(Intent(Intent.ACTION_PICK).setType("image/*"), ALBUM_REQUEST_CODE)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        if (requestCode != ALBUM_REQUEST_CODE || resultCode != RESULT_OK || uri == null) return
        val code = decodeQrCode(uri)
        if (code == null) {
            Toast.makeText(this, "未识别到二维码", Toast.LENGTH_SHORT).show()
            return
        }
        setResult(RESULT_OK, Intent().putExtra("code", code))
        finish()
    }

    private fun decodeQrCode(uri: Uri): String? {
        // Returns null when the stream cannot be opened or its bytes are not a decodable image.
        val bitmap = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
        // Copies every ARGB pixel, so a 1000×1000 image needs a 1,000,000-entry int array;
        // RGBLuminanceSource turns these pixels into luminance.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))
        return try {
            // MultiFormatReader tries each format it supports, not only QR, and TRY_HARDER
            // searches more thoroughly at some cost in speed; NotFoundException becomes null.
            MultiFormatReader().decode(image, mapOf(DecodeHintType.TRY_HARDER to true)).text
        } catch (e: NotFoundException) {
            null
        }
    }
}
