package spel.as.smart4house;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: Splash under Robolectric hands over to MainActivity, against the
 * stand-ins; with -Dadd=SERIAL the menu's Add dialog adds that device; what MainActivity then
 * shows is saved as a PNG to -Dapp.png (target/main.png).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends TestSupport {

	@Test
	public void start() throws Exception {
		MainActivity main = AppStartTest.startFromSplash();
		String serial = System.getProperty("add");
		if (serial != null) {
			AlertDialog dialog = DeviceListTest.openAdd(main);
			DeviceListTest.fill(dialog, R.id.editTextName, "My device");
			DeviceListTest.fill(dialog, R.id.editTextSerial, serial);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor(() -> FragmentSensorList.listView.getCount() > 0);
		}
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View root = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String path = System.getProperty("app.png", "target/main.png");
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("MainActivity saved to " + path);
	}
}
