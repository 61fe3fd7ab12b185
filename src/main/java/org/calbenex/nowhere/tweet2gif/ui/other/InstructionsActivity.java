/*
 * Shows the instructions layout as a screen the dismiss button closes, and overlays a dark dialog
 * style on its theme whenever the application reports dark mode.
 */
package org.calbenex.nowhere.tweet2gif.ui.other;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import org.calbenex.nowhere.tweet2gif.Tweet2gif;
import org.calbenex.nowhere.tweet2gif.plus.R;

/**
 * Shows the instructions screen. The dismiss button closes it.
 */
public class InstructionsActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_instructions);

		Button but_dismiss = findViewById(R.id.but_dismiss);

		but_dismiss.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Finishing the activity returns the user to the previous screen.
				finish();

			}
		});

	}

	@Override
	public Resources.Theme getTheme() {
		Resources.Theme theme = super.getTheme();

		Tweet2gif application = (Tweet2gif) getApplication();
		// Without an application object, the base theme is returned without the overlay.
		if (application != null) {
			if (application.isDarkTheme()) {
				// Passing true makes this style override attributes the base theme already sets.
				theme.applyStyle(R.style.AppDialogThemeDark, true);
			}
		}

		return theme;
	}

}
