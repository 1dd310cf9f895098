/*
 * Registers the PDF rendering library for the current app variant, then renders single pages into
 * new white bitmaps sized from values the document returns.
 */
package seesaw.shadowpuppet.co.seesaw.utils;

import android.app.Activity;
import android.graphics.Bitmap;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;

public class PDFUtils {

	public static void initReader(Activity activity) {
		if (AppConfig.getInstance().isClassroomApp()) {
			Global.a(activity, 0, "Example Co", "licensing@company.example",
					"LICENSE-KEY-CLASSROOM");
		} else if (AppConfig.getInstance().isFamilyApp()) {
			Global.a(activity, 0, "Example Co", "licensing@company.example",
					"LICENSE-KEY-FAMILY");
		}
		// Set after either branch, and also when the app is neither variant.
		Global.o = false;
	}

	public static Bitmap renderPageIntoBitmap(Document document, int pageIdx) {
		final int w = (int) document.c(pageIdx);
		final int h = (int) document.b(pageIdx);

		// Create & clear BMP
		final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// New ARGB bitmaps start fully transparent, so this gives the bitmap an opaque white
		// background.
		bitmap.eraseColor(0xFFFFFFFF);

		// Render
		final Page page = document.a(pageIdx);
		page.a(bitmap, new Matrix(1, -1, 0, h));
		page.a();

		return bitmap;
	}

}
