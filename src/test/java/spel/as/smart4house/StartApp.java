package spel.as.smart4house;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The README's start command: Splash under Robolectric hands over to MainActivity, against the
 * stand-ins; with -Dadd=SERIAL the menu's Add dialog adds that device; what MainActivity then
 * shows is saved as a PNG to -Dapp.png (target/main.png).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends TestSupport {

	@Test
	public void start() throws Exception {
		ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
		waitFor(() -> splash.get().isFinishing());
		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		String serial = System.getProperty("add");
		if (serial != null) {
			main.onOptionsItemSelected(new RoboMenuItem(R.id.Add));
			waitFor(() -> main.getSupportFragmentManager().getFragments().size() > 1);
			AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().getFragments()
					.get(1)).getDialog();
			((EditText) dialog.findViewById(R.id.editTextName)).setText("My device");
			((EditText) dialog.findViewById(R.id.editTextSerial)).setText(serial);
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
