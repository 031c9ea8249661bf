/*
 * Robolectric smoke run that brings MainActivity up and prints its description, apply button label
 * and gallery preview count, asserting nothing.
 */
package com.nd.android.player;

import android.widget.Button;
import android.widget.Gallery;
import android.widget.TextView;

import com.nd.android.player.qingtingfenyun2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: opens MainActivity as the launcher would and prints its first screen. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() {
		// setup() drives create, start and resume, so the layout exists before the lookups below.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("Description: " + ((TextView) activity.findViewById(R.id.desc)).getText());
		System.out.println("Button: " + ((Button) activity.findViewById(R.id.btn_apply)).getText());
		System.out.println("Previews: " + ((Gallery) activity.findViewById(R.id.gallery)).getAdapter().getCount());
	}
}
