/*
 * Shows a dialog-styled upsell screen whose description and five bullet texts come from protected
 * string fields, with three buttons that each open an external page through an ACTION_VIEW intent.
 * Subclasses change the fields before onCreate reaches the text-filling step, for example in their
 * own field initializers, since onCreate reads the fields only once and copies them into the
 * views.
 */
package valrarix._engine30;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class BaseUpsellActivity extends Activity
{
	Context context;

	/**
	 * Package id that the upgrade button appends to the store details address.
	 */
	protected String FULL_VERSION_PACKAGE = "valrarix.aquarium";
	protected String description = "default description";
	protected String bullet1 = "default bullet1";
	protected String bullet2 = "default bullet2";
	protected String bullet3 = "default bullet3";
	protected String bullet4 = "default bullet4";
	/**
	 * Empty by default, so the fifth bullet shows no text unless a subclass sets it.
	 */
	protected String bullet5 = "";

	ButtonProductListener productListener;
	ButtonUpgradeListener upgradeListener;
	ButtonWebListener webListener;

	@SuppressLint("InlinedApi")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The theme has to be set before any view is inflated; on API levels below Ice Cream
		// Sandwich the manifest or default theme stays in effect.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) setTheme(android.R.style.Theme_Holo_Dialog);

		context = getBaseContext();

		// Window features must be requested before setContentView, which is why this comes ahead
		// of the layout choice.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Landscape picks the wide layout.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) setContentView(R.layout.upsell_landscape);
		else setContentView(R.layout.upsell);

		// Set up our buttons.

		Button button1 = (Button)findViewById(R.id.button_otherproducts);
		productListener = new ButtonProductListener();
		button1.setOnClickListener(productListener);

		Button button2 = (Button)findViewById(R.id.button_upgrade);
		upgradeListener = new ButtonUpgradeListener();
		button2.setOnClickListener(upgradeListener);

		Button button3 = (Button)findViewById(R.id.button_web);
		webListener = new ButtonWebListener();
		button3.setOnClickListener(webListener);

		// Fill in all the text.
		
		TextView t = (TextView)findViewById(R.id.upsell_desc);
		// The layout used must contain every one of these ids, or findViewById returns null and
		// setText throws.
		t.setText(description);
		
		t = (TextView)findViewById(R.id.upsell_bullet1);
		t.setText(bullet1);
		
		t = (TextView)findViewById(R.id.upsell_bullet2);
		t.setText(bullet2);
		
		t = (TextView)findViewById(R.id.upsell_bullet3);
		t.setText(bullet3);
		
		t = (TextView)findViewById(R.id.upsell_bullet4);
		t.setText(bullet4);

		t = (TextView)findViewById(R.id.upsell_bullet5);
		t.setText(bullet5);
	}

	private class ButtonProductListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			String market_url = "http://market.android.com/developer?pub=Sample Developer";

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(market_url));

			startActivity(intent);
		}
	}

	private class ButtonUpgradeListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			String market_url = "http://market.android.com/details?id=";      

			// Builds the details address by plain concatenation of the base and
			// FULL_VERSION_PACKAGE, so a subclass changes the target only through that field.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(market_url + FULL_VERSION_PACKAGE));           
			startActivity(intent);
		}
	}

	private class ButtonWebListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sample-developer.example"));
			startActivity(intent);
		}
	}
}
