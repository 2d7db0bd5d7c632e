/*
 * Shows a QR code identifying a user (type 1) or a reading club (any other type), with a name and
 * a tip line. The code text is a prefix letter followed by the id plus 100000, drawn into a square
 * bitmap 240dp wide.
 */
package com.zensavia.readingclub.activity.tabmy;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.utils.SystemUtils;

/**
 * 我的二维码：type 1 为用户（P），type 2 为书友会（G），编号加 100000，扫一扫页面按此识别
 */
public class QrcodeActivity extends BaseBackActivity {

	public static void launch(Activity act, int type, int id, String name) {
		Intent intent = new Intent(act, QrcodeActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("id", id);
		intent.putExtra("name", name);
		act.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode);
		int type = getIntent().getIntExtra("type", 1);
		int id = getIntent().getIntExtra("id", 0);
		setTitle(type == 1 ? "我的二维码" : "书友会二维码");
		((TextView) findViewById(R.id.tvName)).setText(getIntent().getStringExtra("name"));
		((TextView) findViewById(R.id.tvTip)).setText(type == 1 ? "扫一扫上面的二维码，加我为书友" : "扫一扫上面的二维码，加入书友会");
		// For example, type 1 with id 25 gives "P100025"; any type other than 1 uses the "G"
		// prefix.
		String code = (type == 1 ? "P" : "G") + (id + 100000);
		((ImageView) findViewById(R.id.ivQrcode)).setImageBitmap(createQrcode(code, SystemUtils.dipToPixel(this, 240)));
	}

	/**
	 * Returns null when encoding fails, and setImageBitmap(null) then leaves the image empty.
	 */
	private static Bitmap createQrcode(String text, int size) {
		try {
			BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
			// Pixels are stored row by row; with size 3, the point at x 2, y 1 goes to index 1*3+2
			// = 5.
			int[] pixels = new int[size * size];
			for (int y = 0; y < size; y++) {
				for (int x = 0; x < size; x++) {
					// Set modules become black pixels and all others white.
					pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
		} catch (WriterException e) {
			return null;
		}
	}
}
