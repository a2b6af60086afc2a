/*
 * Robolectric tests of BaseUpsellActivity. The first test builds a subclass that sets its texts
 * and package in its constructor, checks that the layout shows them, and checks the data of the
 * view intent each button starts. The second test checks the landscape layout with the base
 * class's default texts.
 */
package valrarix._engine30;

import static org.junit.Assert.*;
import static valrarix._engine30.HowToActivityTest.click;
import static valrarix._engine30.HowToActivityTest.text;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class BaseUpsellActivityTest {
	/**
	 * These fields are set at construction, before setup() creates the activity, so they are in
	 * place when it fills the layout.
	 */
	public static class Upsell extends BaseUpsellActivity {
		public Upsell() {
			FULL_VERSION_PACKAGE = "com.a.full";
			description = "d";
			bullet1 = "b1"; bullet2 = "b2"; bullet3 = "b3"; bullet4 = "b4"; bullet5 = "b5";
		}
	}

	@Test
	public void subclassTextsShownAndButtonsStartViewIntents() {
		Upsell a = Robolectric.buildActivity(Upsell.class).setup().get();
		// There is no horizlayout view here, while the landscape test finds one, so this run used
		// the default orientation's layout.
		assertNull(a.findViewById(R.id.horizlayout));
		assertEquals("d", text(a, R.id.upsell_desc));
		int[] bullets = {R.id.upsell_bullet1, R.id.upsell_bullet2, R.id.upsell_bullet3, R.id.upsell_bullet4, R.id.upsell_bullet5};
		for (int i = 0; i < 5; i++) assertEquals("b" + (i + 1), text(a, bullets[i]));
		assertEquals("http://market.android.com/details?id=com.a.full", click(a, R.id.button_upgrade).getDataString());
		assertEquals("http://market.android.com/developer?pub=Sample Developer", click(a, R.id.button_otherproducts).getDataString());
		assertEquals("http://www.sample-developer.example", click(a, R.id.button_web).getDataString());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeLayoutWithDefaultTexts() {
		BaseUpsellActivity a = Robolectric.buildActivity(BaseUpsellActivity.class).setup().get();
		assertNotNull(a.findViewById(R.id.horizlayout));
		assertEquals("default description", text(a, R.id.upsell_desc));
		// The default fifth bullet is empty.
		assertEquals("", text(a, R.id.upsell_bullet5));
	}
}
