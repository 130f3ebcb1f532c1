/*
 * Shows a customer-support form for one campaign and sends what the user types either to a server
 * or to an email app. onCreate reads the campaignKey, campaignName, csType and csSource extras,
 * picks colors from StyleConfig, builds a two-state button background, then lets
 * sdkInstance.setScreenConfiguration choose between a side-panel layout and a top-bar layout; both
 * show the same notice, campaign name, message box, email box and send button. sendClickListener
 * checks the inputs, then either runs SeqNoTask followed by InquiryTask, which share the seqNo
 * field and the progressDialog that dismissProgress clears, or starts a mailto: intent. The other
 * builder methods repeat parts of onCreate, and each one reassigns the messageInput and emailInput
 * fields that the click handler reads.
 */
package com.igaworks.adpopcorn.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.igaworks.adpopcorn.cores.AdPOPcornCore;
import com.igaworks.adpopcorn.cores.AdPOPcornParameter;
import com.igaworks.adpopcorn.cores.common.APListJsonParser;
import com.igaworks.adpopcorn.cores.common.ScaleUtils;
import com.igaworks.adpopcorn.style.StyleConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All views are built in code. The fields are filled in onCreate before any view exists, and the
 * layout builders and sendClickListener read them afterwards, so a builder called before strings,
 * scale, the colors and buttonBackground are set would dereference nulls.
 */
public class ApCSActivity_NT extends Activity {
	/**
	 * Created on the first server send and set back to null by dismissProgress, so a send made
	 * after a dismissal gets a fresh dialog instead of reusing the old one.
	 */
	private ProgressDialog progressDialog;

	private Context context;

	/**
	 * Stays the empty string when the campaignKey extra is absent. An extra that is null, empty or
	 * contains "null" anywhere becomes "unknown", which sendClickListener refuses; for example
	 * "null_42" is replaced as well. InquiryTask reads this field when it runs and posts it.
	 */
	private String campaignKey = "";

	/**
	 * Shown in the form and put in brackets before the message on the email path. It follows the
	 * same "unknown" replacement rule as campaignKey, but here "unknown" blocks nothing.
	 */
	private String campaignName = "";

	/**
	 * True only when onCreate receives a bundle that onSaveInstanceState marked with app_restart.
	 */
	private boolean restarted;

	/**
	 * Set in onCreate. onPause, onResume and the click handler call it, so it must be assigned
	 * before the activity reaches the foreground.
	 */
	private AdPOPcornCore sdkInstance;

	/**
	 * True unless csType is a non-zero int. Going by the code, true selects the server path
	 * through SeqNoTask and InquiryTask, and false opens an email app through sendEmail.
	 */
	private boolean sendViaEmail;

	/**
	 * Read from csSource only when csType is non-zero; it is used only as the mailto: address in
	 * sendEmail.
	 */
	private String supportEmail;

	/**
	 * The hex form of themeColor, given to Color.parseColor for dividers and header backgrounds.
	 * themeColor itself is used for the button drawables.
	 */
	private String themeColorHex;

	private int themeColor;

	/**
	 * Fill color of the button's pressed state. It is either derived from themeColor or fixed for
	 * the default theme.
	 */
	private int pressedColor;

	/**
	 * Reassigned by every layout builder. The click handler reads whichever EditText was assigned
	 * last, so the visible tree and these fields only agree if the builder that created the tree
	 * also called setContentView.
	 */
	private EditText messageInput;

	private EditText emailInput;

	/**
	 * pressedBackground and normalBackground are both rounded flat rectangles. buttonBackground
	 * switches between them according to the pressed state.
	 */
	private GradientDrawable pressedBackground;

	private GradientDrawable normalBackground;

	private StateListDrawable buttonBackground;

	/**
	 * Supplies every label, hint and toast text through public fields, so it must be loaded before
	 * any view or toast is made.
	 */
	private APListJsonParser strings;

	/**
	 * Every size in pixels is a base number times this value, truncated by the int cast. For
	 * example, at 0.75 the 86-unit row height is 64.5, which becomes 64 px.
	 */
	private double scale;

	private String textColorHex;

	/**
	 * The top of the view tree passed to setContentView. Its orientation depends on useNewLayout:
	 * horizontal puts a header panel beside the content, vertical puts a header bar above it.
	 */
	private LinearLayout rootLayout;

	/**
	 * Supplies getMc and getUsn when an InquiryTask is created. Those values are posted as the
	 * mediaCode and usn form fields.
	 */
	private AdPOPcornParameter parameter;

	/**
	 * The return value of setScreenConfiguration. When true, the layout gets createHeaderView and
	 * two-column label/input rows; when false, it gets createHeaderBar and stacked full-width
	 * rows.
	 */
	private boolean useNewLayout;

	/**
	 * Repeats the whole setup and view construction of onCreate, but does not check for a restored
	 * state, and it clamps the pressed color instead of subtracting blindly. It ends by replacing
	 * the content view, so its new EditTexts start empty.
	 */
	private void buildLayout() {
		// Loaded first because every text set below and every toast later comes from this object.
		strings = APListJsonParser.getAPListJsonParser(context);
		// The server path is the default and is overridden only by a non-zero csType.
		sendViaEmail = true; // 1:1 문의
		Intent i = getIntent();
		if (i != null) {
			// hasExtra guards the read, so an absent key leaves the field's initial empty string
			// rather than turning it into "unknown".
			if (i.hasExtra("campaignKey")) {
				campaignKey = i.getStringExtra("campaignKey");
				if (campaignKey == null 
						|| campaignKey.length() <= 0
						|| campaignKey.contains("null")) {
					campaignKey = "unknown";
				}
			}
			if (i.hasExtra("campaignName")) {
				campaignName = i.getStringExtra("campaignName");
				if (campaignName == null 
						|| campaignName.length() <= 0
						|| campaignName.contains("null")) {
					campaignName = "unknown";
				}
			}
			// getIntExtra falls back to 0, so a csType stored under another type reads as 0 and
			// keeps the server path. For example, csType 1 with csSource set selects email; csType
			// 0 ignores csSource.
			if (i.hasExtra("csType") && i.getIntExtra("csType", 0) != 0) {
				sendViaEmail = false; // 이메일 문의
				if (i.hasExtra("csSource")) {
					supportEmail = i.getStringExtra("csSource");
				}
			}
		}

		// A custom theme color is used whenever it differs from DEFAULT_THEME; otherwise the fixed
		// default green values below apply.
		if (StyleConfig.themeStyle.themeColor != StyleConfig.themeStyle.DEFAULT_THEME) {
			// Integer.toHexString prints no leading zeros. A color whose alpha is 0x80 or more is
			// a negative int and prints eight digits, so 0xFF3366CC gives "#ff3366cc", while an
			// alpha below 0x10 yields fewer than eight digits.
			themeColorHex = "#"
					+ Integer.toHexString(StyleConfig.themeStyle.themeColor);
			themeColor = StyleConfig.themeStyle.themeColor;
			// This darkens the pressed state by lowering the red byte by 0x20, for example
			// 0xFF3366CC - 0x200000 = 0xFF1366CC. A red byte below 0x20 goes to 0, so 0xFF10AABB
			// becomes 0xFF00AABB. The default branch uses a fixed pressed color instead.
			pressedColor = themeColor - (Math.min(Color.red(themeColor), 0x20) << 16);
		} else {
			themeColorHex = "#ff7bb833"; // 기본 테마 컬러
			themeColor = 0xFF7BB833; // 기본 테마 컬러
			pressedColor = 0xFF609D19; // 기본 테마 컬러(press)
		}

		// Same rule for the label color: the StyleConfig value is used unless it equals
		// DEFAULT_TEXT_THEME.
		if (StyleConfig.themeStyle.textThemeColor != StyleConfig.themeStyle.DEFAULT_TEXT_THEME) {
			textColorHex = "#"
					+ Integer.toHexString(StyleConfig.themeStyle.textThemeColor);
		} else {
			textColorHex = "#ff355b07";
		}

		scale = ScaleUtils.getInverseOfScale(context);
		// The button corner radius scales with the screen; at scale 1.5 it is 18 px.
		int corner = (int) (12 * scale);

		// A gradient whose two stops are the same color paints a flat fill. The eight radii are
		// x/y pairs for the four corners, so all corners are rounded equally.
		normalBackground = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] {themeColor, themeColor });
		normalBackground.setShape(GradientDrawable.RECTANGLE);
		normalBackground.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});
		normalBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		pressedBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{pressedColor, pressedColor});
		pressedBackground.setShape(GradientDrawable.RECTANGLE);
		pressedBackground.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});
		pressedBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		// StateListDrawable uses the first state that matches. The pressed entry must come before
		// WILD_CARD, because WILD_CARD matches every state and would hide the pressed entry if it
		// came first.
		buttonBackground = new StateListDrawable();
		buttonBackground.addState(new int[]{ android.R.attr.state_pressed }, this.pressedBackground);
		buttonBackground.addState(StateSet.WILD_CARD, this.normalBackground);
		
		// The parameter is fetched now but read only when a send starts, through getMc and getUsn.
		sdkInstance = AdPOPcornCore.getAdPOPcornSDKInstance(context);
		parameter = sdkInstance.getParameter();
		// Must run before the branch below, because its boolean result picks the header style and
		// the row style.
		useNewLayout = sdkInstance.setScreenConfiguration(this);
		
		ImageView divider1, divider2, divider3, divider4;
		
		// Horizontal: a fixed-width side panel on the left, and the scroll view takes the
		// remaining width.
		if(useNewLayout) {
			rootLayout = new LinearLayout(context);
			rootLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
			rootLayout.setOrientation(LinearLayout.HORIZONTAL);
			rootLayout.addView(createHeaderView());
			
		} else {
			rootLayout = new LinearLayout(context);
			rootLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
			rootLayout.setOrientation(LinearLayout.VERTICAL);
			rootLayout.addView(createHeaderBar());
		}
		
		// With fillViewport the content is stretched to at least the visible height, so
		// bottomNavigation's weight has spare space to fill when the form is short.
		ScrollView scrollLayout = new ScrollView(context);
		scrollLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
		scrollLayout.setFillViewport(true);
		rootLayout.addView(scrollLayout);
		
		LinearLayout scrollContentLayout = new LinearLayout(context);
		scrollContentLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
		scrollContentLayout.setOrientation(LinearLayout.VERTICAL);
		scrollContentLayout.setBackgroundColor(0xffffffff);
		// Letting the container take focus means the first focus lands on it rather than on
		// messageInput.
		scrollContentLayout.setFocusable(true);
		scrollContentLayout.setFocusableInTouchMode(true);
		scrollLayout.addView(scrollContentLayout);

		if(useNewLayout) {
			// This one LayoutParams object is set on several TextViews, so changing its margins or
			// height later changes all of them.
			LinearLayout.LayoutParams qaLayoutParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, (int)(86*scale));
			qaLayoutParam.leftMargin = (int)(30*scale);
			qaLayoutParam.rightMargin = (int)(30*scale);
			
			TextView CSNotice0 = new TextView(this);
			CSNotice0.setLayoutParams(qaLayoutParam);
			CSNotice0.setGravity(Gravity.CENTER_VERTICAL);
			// The side-panel layout shows the first notice on one line by removing its line
			// breaks; the top-bar branch keeps them.
			CSNotice0.setText(strings.cs_notice1.replace("\n", ""));
			CSNotice0.setTypeface(Typeface.DEFAULT);
			CSNotice0.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(24 * scale));
			CSNotice0.setTextColor(Color.parseColor("#222c23"));
			scrollContentLayout.addView(CSNotice0);
			
			divider1 = new ImageView(context);
			// Each divider is a view one pixel high spanning the width. A themed line and a white
			// line are stacked as a pair.
			divider1.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
			divider1.setBackgroundColor(Color.parseColor(themeColorHex));
			scrollContentLayout.addView(divider1);
			
			divider2 = new ImageView(context);
			divider2.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
			divider2.setBackgroundColor(Color.parseColor("#ffffff"));
			scrollContentLayout.addView(divider2);
			
			TextView CSCampaignName = new TextView(this);
			CSCampaignName.setLayoutParams(qaLayoutParam);
			CSCampaignName.setGravity(Gravity.CENTER_VERTICAL);
			CSCampaignName.setText(campaignName);
			CSCampaignName.setTypeface(Typeface.DEFAULT);
			CSCampaignName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(32 * scale));
			CSCampaignName.setTextColor(Color.parseColor(textColorHex));
			// Adds the fake-bold flag to the existing paint flags, so flags already set are kept.
			CSCampaignName.setPaintFlags(
					CSCampaignName.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
			scrollContentLayout.addView(CSCampaignName);
			
			divider3 = new ImageView(context);
			divider3.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
			divider3.setBackgroundColor(Color.parseColor(themeColorHex));
			scrollContentLayout.addView(divider3);
			
			divider4 = new ImageView(context);
			divider4.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
			divider4.setBackgroundColor(Color.parseColor("#ffffff"));
			scrollContentLayout.addView(divider4);

			// A horizontal row 224*scale tall: a label 290*scale wide, two one-pixel vertical
			// lines, then the message input taking the rest of the width.
			LinearLayout qaLayout = new LinearLayout(this);
			LinearLayout.LayoutParams qaLayoutParam2 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, (int)(224*scale));
			qaLayout.setOrientation(LinearLayout.HORIZONTAL);
			qaLayout.setLayoutParams(qaLayoutParam2);
			
			TextView qaTextView = new TextView(this);
			qaTextView.setLayoutParams(new LinearLayout.LayoutParams(
					(int)(290*scale), -1));
			qaTextView.setText(strings.qa_request);
			qaTextView.setTypeface(Typeface.DEFAULT);
			qaTextView.setPadding((int)(30*scale), (int)(28*scale), 0, 0);
			qaTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(32 * scale));
			qaTextView.setTextColor(Color.parseColor(textColorHex));
			qaLayout.addView(qaTextView);
			
			divider1 = new ImageView(context);
			divider1.setLayoutParams(new ViewGroup.LayoutParams(1, -1));
			divider1.setBackgroundColor(Color.parseColor(themeColorHex));
			qaLayout.addView(divider1);
			
			divider3 = new ImageView(context);
			divider3.setLayoutParams(new ViewGroup.LayoutParams(1, -1));
			divider3.setBackgroundColor(Color.parseColor("#ffffff"));
			qaLayout.addView(divider3);
			
			messageInput = new EditText(this);
			// Width 0 with weight 1 makes the input take all the row width left after the label
			// and the lines.
			LinearLayout.LayoutParams inputParam2 = new LinearLayout.LayoutParams(
					0, (int)(258*scale), 1);
			messageInput.setLayoutParams(inputParam2);			
			messageInput.setGravity(Gravity.TOP);
			messageInput.setPadding((int)(16*scale), (int)(32*scale), (int)(26*scale), 0);
			messageInput.setHint(strings.hint_cs_contents);
			messageInput.setHintTextColor(Color.parseColor("#939394"));
			messageInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(26*scale));
			messageInput.setTextColor(Color.parseColor("#939394"));
			messageInput.setBackgroundColor(0xffffffff);
			messageInput.setTypeface(Typeface.DEFAULT);
			qaLayout.addView(messageInput);
			scrollContentLayout.addView(qaLayout);

			divider2 = new ImageView(context);
			divider2.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
			divider2.setBackgroundColor(Color.parseColor(themeColorHex));
			scrollContentLayout.addView(divider2);

			divider4 = new ImageView(context);
			divider4.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
			divider4.setBackgroundColor(Color.parseColor("#ffffff"));
			scrollContentLayout.addView(divider4);

			// The email row follows the same label, two lines and input pattern as the message
			// row, but at 86*scale tall.
			LinearLayout emailtLayout = new LinearLayout(this);			
			LinearLayout.LayoutParams emailParams3 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, (int)(86*scale));
			emailtLayout.setOrientation(LinearLayout.HORIZONTAL);
			emailtLayout.setLayoutParams(emailParams3);
			
			TextView emailTextView = new TextView(this);
			emailTextView.setLayoutParams(new LinearLayout.LayoutParams((int)(290*scale), -1));
			emailTextView.setGravity(Gravity.CENTER_VERTICAL);
			emailTextView.setPadding((int)(30*scale), 0, 0, 0);
			emailTextView.setText(strings.email_address);
			emailTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(32 * scale));
			emailTextView.setTextColor(Color.parseColor(textColorHex));
			emailTextView.setTypeface(Typeface.DEFAULT);
			emailtLayout.addView(emailTextView);

			divider1 = new ImageView(context);
			divider1.setLayoutParams(new ViewGroup.LayoutParams(1, -1));
			divider1.setBackgroundColor(Color.parseColor(themeColorHex));
			emailtLayout.addView(divider1);
			
			divider3 = new ImageView(context);
			divider3.setLayoutParams(new ViewGroup.LayoutParams(1, -1));
			divider3.setBackgroundColor(Color.parseColor("#ffffff"));
			emailtLayout.addView(divider3);

			emailInput = new EditText(this);
			// Weight 1 fills the width left in the row. The height is given as 258*scale while the
			// row is 86*scale tall.
			LinearLayout.LayoutParams emailInputParam2 = new LinearLayout.LayoutParams(
					0, (int)(258*scale), 1);
			emailInputParam2.gravity = Gravity.CENTER_VERTICAL;
			emailInput.setLayoutParams(emailInputParam2);
			emailInput.setPadding((int)(16*scale), 0, 0, 0);
			emailInput.setGravity(Gravity.CENTER_VERTICAL);
			emailInput.setHint(strings.hint_email);
			emailInput.setHintTextColor(Color.parseColor("#939394"));
			emailInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(26*scale));
			emailInput.setTextColor(Color.parseColor("#939394"));
			emailInput.setBackgroundColor(0xffffffff);
			emailtLayout.addView(emailInput);
			scrollContentLayout.addView(emailtLayout);
			
			divider1 = new ImageView(context);
			divider1.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
			divider1.setBackgroundColor(Color.parseColor(themeColorHex));
			scrollContentLayout.addView(divider1);

			divider2 = new ImageView(context);
			divider2.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
			divider2.setBackgroundColor(Color.parseColor("#ffffff"));				
			scrollContentLayout.addView(divider2);
			
			TextView emailTextView2 = new TextView(this);
			// Wraps its height, so a long second notice grows downward instead of being cut at a
			// fixed row height.
			emailTextView2.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
			emailTextView2.setPadding((int)(30*scale), (int)(8*scale), (int)(30*scale), 0);
			emailTextView2.setText(strings.cs_notice2);
			emailTextView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(24 * scale));
			emailTextView2.setTextColor(Color.parseColor("#939394"));
			emailTextView2.setTypeface(Typeface.DEFAULT);
			scrollContentLayout.addView(emailTextView2);
			
			// Height 0 with weight 1 takes whatever vertical space is left in the stretched
			// content. RIGHT gravity puts the button at the right edge, at the top of that space.
			LinearLayout bottomNavigation = new LinearLayout(context);
			bottomNavigation.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1));
			bottomNavigation.setGravity(Gravity.RIGHT);
			
			TextView sendButton = new TextView(context);
			sendButton.setGravity(Gravity.CENTER);
			// The margins keep the button 30*scale from the right edge and leave 20*scale below
			// it.
			LinearLayout.LayoutParams sendButtonLayout = new LinearLayout.LayoutParams((int) (290*scale), (int) (90*scale));
			sendButtonLayout.bottomMargin = (int) (20*scale);
			sendButtonLayout.rightMargin = (int) (30*scale);
			sendButton.setLayoutParams(sendButtonLayout);
			sendButton.setText(strings.send_email);
			sendButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (38 * scale));
			sendButton.setTextColor(0xffffffff);
			sendButton.setBackgroundDrawable(buttonBackground);
			// All layouts attach the same listener instance, so the send behaviour does not depend
			// on which layout was built.
			sendButton.setOnClickListener(sendClickListener);
			sendButton.setTypeface(Typeface.DEFAULT);
			bottomNavigation.addView(sendButton);
			scrollContentLayout.addView(bottomNavigation);
		
		} else {
			// The top-bar branch uses 26*scale side margins, stacked full-width rows and text
			// narrowed to 90 percent width.
			LinearLayout.LayoutParams qaLayoutParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, (int)(86*scale));
			qaLayoutParam.leftMargin = (int)(26*scale);
			qaLayoutParam.rightMargin = (int)(26*scale);

			TextView CSNotice0 = new TextView(this);
			CSNotice0.setLayoutParams(qaLayoutParam);
			CSNotice0.setGravity(Gravity.CENTER_VERTICAL);
			// The notice is kept with its line breaks here, unlike the side-panel branch.
			CSNotice0.setText(strings.cs_notice1);
			CSNotice0.setTypeface(Typeface.DEFAULT);
			CSNotice0.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(24 * scale));
			CSNotice0.setTextColor(Color.parseColor("#222c23"));
			CSNotice0.setTextScaleX(0.9f);
			scrollContentLayout.addView(CSNotice0);

			divider1 = new ImageView(context);
			divider1.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
			divider1.setBackgroundColor(Color.parseColor(themeColorHex));
			scrollContentLayout.addView(divider1);

			divider2 = new ImageView(context);
			divider2.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
			divider2.setBackgroundColor(Color.parseColor("#ffffff"));				
			scrollContentLayout.addView(divider2);

			TextView CSCampaignName = new TextView(this);
			CSCampaignName.setLayoutParams(qaLayoutParam);
			CSCampaignName.setGravity(Gravity.CENTER_VERTICAL);
			CSCampaignName.setText(campaignName);
			CSCampaignName.setTypeface(Typeface.DEFAULT);
			CSCampaignName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(32 * scale));
			CSCampaignName.setTextColor(Color.parseColor(textColorHex));
			CSCampaignName.setPaintFlags(
					CSCampaignName.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
			CSCampaignName.setTextScaleX(0.9f);
			scrollContentLayout.addView(CSCampaignName);

			divider3 = new ImageView(context);
			divider3.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
			divider3.setBackgroundColor(Color.parseColor(themeColorHex));
			scrollContentLayout.addView(divider3);

			divider4 = new ImageView(context);
			divider4.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
			divider4.setBackgroundColor(Color.parseColor("#ffffff"));				
			scrollContentLayout.addView(divider4);

			TextView CSTextView = new TextView(this);
			CSTextView.setLayoutParams(qaLayoutParam);
			CSTextView.setGravity(Gravity.CENTER_VERTICAL);
			CSTextView.setText(strings.qa_request);
			CSTextView.setTypeface(Typeface.DEFAULT);
			CSTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(32 * scale));
			CSTextView.setTextColor(Color.parseColor(textColorHex));
			CSTextView.setTextScaleX(0.9f);
			scrollContentLayout.addView(CSTextView);

			divider1 = new ImageView(context);
			divider1.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
			// The rows under the labels use a pair of semi-transparent lines, gray then white,
			// each with alpha 0x99.
			divider1.setBackgroundColor(Color.parseColor("#993e3f3d"));				
			scrollContentLayout.addView(divider1);

			divider2 = new ImageView(context);
			divider2.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
			divider2.setBackgroundColor(Color.parseColor("#99ffffff"));				
			scrollContentLayout.addView(divider2);

			// Full-width message box 258*scale tall. Gravity TOP starts the text at the upper edge
			// of the box.
			messageInput = new EditText(this);
			LinearLayout.LayoutParams inputParam2 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, (int)(258*scale));
			messageInput.setLayoutParams(inputParam2);
			messageInput.setGravity(Gravity.TOP);
			messageInput.setPadding((int)(26*scale), (int)(20*scale), (int)(26*scale), 0);
			messageInput.setHint(strings.hint_cs_contents);
			messageInput.setHintTextColor(Color.parseColor("#939394"));
			messageInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(26*scale));
			messageInput.setTextColor(Color.parseColor("#939394"));
			messageInput.setBackgroundColor(0xffffffff);
			messageInput.setTextScaleX(0.9f);
			messageInput.setTypeface(Typeface.DEFAULT);
			scrollContentLayout.addView(messageInput);

			divider1 = new ImageView(context);
			divider1.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
			divider1.setBackgroundColor(Color.parseColor(themeColorHex));
			scrollContentLayout.addView(divider1);

			divider2 = new ImageView(context);
			divider2.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
			divider2.setBackgroundColor(Color.parseColor("#ffffff"));
			scrollContentLayout.addView(divider2);

			TextView emailTextView = new TextView(this);
			emailTextView.setLayoutParams(qaLayoutParam);
			emailTextView.setGravity(Gravity.CENTER_VERTICAL);
			emailTextView.setText(strings.email_address);
			emailTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(32 * scale));
			emailTextView.setTextColor(Color.parseColor(textColorHex));
			emailTextView.setTextScaleX(0.9f);
			emailTextView.setTypeface(Typeface.DEFAULT);
			scrollContentLayout.addView(emailTextView);

			divider1 = new ImageView(context);
			divider1.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
			divider1.setBackgroundColor(Color.parseColor("#993e3f3d"));				
			scrollContentLayout.addView(divider1);

			divider2 = new ImageView(context);
			divider2.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
			divider2.setBackgroundColor(Color.parseColor("#99ffffff"));				
			scrollContentLayout.addView(divider2);

			// In this layout the email input is a full-width row of its own, 86*scale tall.
			emailInput = new EditText(this);
			LinearLayout.LayoutParams emailParams2 = new LinearLayout.LayoutParams(
					-1, (int) (86 * scale));
			emailParams2.gravity = Gravity.CENTER_VERTICAL;
			emailInput.setLayoutParams(emailParams2);
			emailInput.setPadding((int)(26*scale), 0, (int)(26*scale), 0);
			emailInput.setGravity(Gravity.CENTER_VERTICAL);
			emailInput.setHint(strings.hint_email);
			emailInput.setHintTextColor(Color.parseColor("#939394"));
			emailInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(26*scale));
			emailInput.setTextColor(Color.parseColor("#939394"));
			emailInput.setBackgroundColor(0xffffffff);
			emailInput.setTextScaleX(0.9f);
			emailInput.setTypeface(Typeface.DEFAULT);
			scrollContentLayout.addView(emailInput);

			divider1 = new ImageView(context);
			divider1.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
			divider1.setBackgroundColor(Color.parseColor(themeColorHex));
			scrollContentLayout.addView(divider1);

			divider2 = new ImageView(context);
			divider2.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
			divider2.setBackgroundColor(Color.parseColor("#ffffff"));				
			scrollContentLayout.addView(divider2);

			TextView emailTextView2 = new TextView(this);
			emailTextView2.setLayoutParams(qaLayoutParam);
			emailTextView2.setGravity(Gravity.CENTER_VERTICAL);
			emailTextView2.setText(strings.cs_notice2);
			emailTextView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(24 * scale));
			emailTextView2.setTextColor(Color.parseColor("#939394"));
			emailTextView2.setTextScaleX(0.9f);
			emailTextView2.setTypeface(Typeface.DEFAULT);
			scrollContentLayout.addView(emailTextView2);

			LinearLayout bottomNavigation = new LinearLayout(context);
			bottomNavigation.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1));
			// CENTER gravity places the button in the middle of the space left below the form.
			bottomNavigation.setGravity(Gravity.CENTER);

			TextView sendButton = new TextView(context);
			sendButton.setGravity(Gravity.CENTER);
			sendButton.setLayoutParams(new LinearLayout.LayoutParams((int) (290*scale),(int) (90*scale)));
			sendButton.setText(strings.send_email);
			sendButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (38 * scale));
			sendButton.setTextColor(0xffffffff);
			sendButton.setBackgroundDrawable(buttonBackground);
			sendButton.setTypeface(Typeface.DEFAULT);
			sendButton.setOnClickListener(sendClickListener);
			bottomNavigation.addView(sendButton);
			scrollContentLayout.addView(bottomNavigation);
		}
		// Replaces any earlier content view; the text typed into a previous tree is not carried
		// over.
		setContentView(rootLayout);
	}

	/**
	 * A field initializer, so the listener exists before onCreate runs and the buttons built there
	 * can attach it. The checks run in a fixed order and stop at the first failure, each showing
	 * its own toast.
	 */
	View.OnClickListener sendClickListener = new View.OnClickListener() {

		@SuppressWarnings({ "deprecation", "unchecked" })
		@Override
		public void onClick(View arg0) {
			// Reads the EditTexts held in the fields at click time, meaning those from the most
			// recent layout build.
			String message = messageInput.getText().toString();
			String email = emailInput.getText().toString();
			// Only the "unknown" value blocks a send. A campaignKey extra that was never given
			// leaves the empty string, which passes this check and is posted as empty.
			if (campaignKey != null && campaignKey.equals("unknown")) {
				Toast.makeText(context, strings.no_select_campaign,
						Toast.LENGTH_LONG).show();
				return;
			}

			// Only an empty message is refused; a single space has length 1 and passes.
			if (message.length() == 0) {
				Toast.makeText(context, strings.no_message, Toast.LENGTH_LONG)
						.show();
				return;
			}

			// The email is validated on both paths, although the email-app path below does not
			// pass it on.
			if (!isValidEmail(email)) {
				Toast.makeText(context, strings.email_form_error,
						Toast.LENGTH_LONG).show();
				return;
			}

			if (sendViaEmail) { // 1:1 문의
				// Reuses a dialog that is still set. After dismissProgress has cleared the field,
				// a new one is created here.
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(context);
				}
				progressDialog.setCancelable(true);
				// A fully transparent window background, so only the dialog content is drawn.
				progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
				// The dialog set up above is the one shown, so it can be cancelled.
				// dismissProgress later closes it.
				progressDialog.setMessage(strings.please_waiting);
				progressDialog.show();
				// seqNo is 0 until a SeqNoTask stores a positive value, so only the first send of
				// this activity instance asks the server for a number; later sends reuse it.
				if (seqNo == 0) {
					// 서버에서 seqno를 새로 받아옴
					new SeqNoTask(message, email).execute();
				} else {
					// 기존에 받아온 seqno로 문의를 전송함
					new InquiryTask(parameter.getMc(), parameter.getUsn(),
							message, email, Integer.toString(seqNo), "")
							.execute();
				}

				// Called right after the task is started, so it runs whether or not the send later
				// succeeds.
				sdkInstance.adbrix_custom("click_send_cs", campaignKey);
			} else { // 이메일 문의
				// For example, campaign "Spring" and message "hi" give "[Spring] hi". This string
				// goes in as the body text and strings.email_tab becomes the subject.
				String title = String.format("[%s] %s", campaignName, message);
				sendEmail(strings.email_tab, title);
				sdkInstance.adbrix_custom("click_send_cs", campaignKey);
			}
		}
	};

	/**
	 * Shared by the click handler and SeqNoTask and kept only for the life of this activity
	 * object. SeqNoTask writes it before checking the sign, so a non-positive reply is also
	 * stored.
	 */
	private int seqNo;

	private void sendEmail(String subject, String text) {
		// startActivity throws ActivityNotFoundException when no installed app handles a mailto:
		// URI; the user then sees the default error.
		Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setType("text/plain");
        // The recipient comes from csSource. Subject and body go in as standard extras for the
        // receiving mail app to read.
        intent.setData(Uri.parse("mailto:" + supportEmail));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // On success the email app takes over; this activity stays open underneath.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, strings.error_default, Toast.LENGTH_LONG).show();
        }
	}

	// 화면 구성 없이 설정 값만 초기화
	private void initialize() {
		// Sets up the same extras, colors, button drawables and sdkInstance as onCreate, but
		// builds no views. A layout builder must run afterwards before the send button can exist,
		// since messageInput and emailInput stay unset until then.
		strings = APListJsonParser.getAPListJsonParser(context);
		sendViaEmail = true; // 1:1 문의
		Intent i = getIntent();
		if (i != null) {
			if (i.hasExtra("campaignKey")) {
				campaignKey = i.getStringExtra("campaignKey");
				if (campaignKey == null 
						|| campaignKey.length() <= 0
						|| campaignKey.contains("null")) {
					campaignKey = "unknown";
				}
			}
			if (i.hasExtra("campaignName")) {
				campaignName = i.getStringExtra("campaignName");
				if (campaignName == null 
						|| campaignName.length() <= 0
						|| campaignName.contains("null")) {
					campaignName = "unknown";
				}
			}
			if (i.hasExtra("csType") && i.getIntExtra("csType", 0) != 0) {
				sendViaEmail = false; // 이메일 문의
				if (i.hasExtra("csSource")) {
					supportEmail = i.getStringExtra("csSource");
				}
			}
		}

		if (StyleConfig.themeStyle.themeColor != StyleConfig.themeStyle.DEFAULT_THEME) {
			themeColorHex = "#"
					+ Integer.toHexString(StyleConfig.themeStyle.themeColor);
			themeColor = StyleConfig.themeStyle.themeColor;
			// Unlike buildLayout, this subtracts 0x200000 without clamping. 0xFF3366CC gives
			// 0xFF1366CC, but a red byte below 0x20 borrows from alpha: 0xFF10AABB gives
			// 0xFEF0AABB.
			pressedColor = themeColor - 0x200000;
		} else {
			themeColorHex = "#ff7bb833"; // 기본 테마 컬러
			themeColor = 0xFF7BB833; // 기본 테마 컬러
			pressedColor = 0xFF609D19; // 기본 테마 컬러(press)
		}

		if (StyleConfig.themeStyle.textThemeColor != StyleConfig.themeStyle.DEFAULT_TEXT_THEME) {
			textColorHex = "#"
					+ Integer.toHexString(StyleConfig.themeStyle.textThemeColor);
		} else {
			textColorHex = "#ff355b07";
		}

		scale = ScaleUtils.getInverseOfScale(context);
		int corner = (int) (12 * scale);

		normalBackground = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] {themeColor, themeColor });
		normalBackground.setShape(GradientDrawable.RECTANGLE);
		normalBackground.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});
		normalBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		pressedBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{pressedColor, pressedColor});
		pressedBackground.setShape(GradientDrawable.RECTANGLE);
		pressedBackground.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});
		pressedBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		buttonBackground = new StateListDrawable();
		buttonBackground.addState(new int[]{ android.R.attr.state_pressed }, this.pressedBackground);
		buttonBackground.addState(StateSet.WILD_CARD, this.normalBackground);
		
		sdkInstance = AdPOPcornCore.getAdPOPcornSDKInstance(context);
		parameter = sdkInstance.getParameter();
		// Calling this again passes the activity to the SDK once more and refreshes useNewLayout,
		// which later builders do not read directly.
		useNewLayout = sdkInstance.setScreenConfiguration(this);
	}
	
	private static boolean isValidEmail(String email) {
		boolean err = false;
		// Each repeated part starts with a dot, so a long address without a domain fails at once.
		String regex = "^[\\w+-]+(?:\\.[\\w+-]+)*@[\\w-]+(?:\\.[\\w-]+)+$";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(email);
		// matches() must cover the entire input, so trailing spaces after a valid address make it
		// fail. err ends up true when the address is valid.
		if (m.matches()) {
			err = true;
		}
		return err;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Marks the bundle so that the next onCreate receiving it finishes at once. When the
		// system recreates this activity from saved state, the form closes instead of being
		// rebuilt.
		outState.putBoolean("app_restart", true);
	}

	/**
	 * The setup runs in a fixed order: extras, colors, drawables, SDK, then views. The views read
	 * the colors, scale and buttonBackground set before them, and the header and content are added
	 * to rootLayout before setContentView.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept as a field so the nested tasks and listeners can use it to make toasts and dialogs.
		context = this;
		restarted = false;
		if (savedInstanceState != null) {
			restarted = savedInstanceState.getBoolean("app_restart", false);
		}
		// The early return skips all setup, so sdkInstance stays null. An activity that calls
		// finish inside onCreate goes to onDestroy without reaching onResume or onPause.
		if (restarted) {
			finish();
			return;
		}

		// From here on the code matches buildLayout step by step, apart from how pressedColor is
		// derived.
		strings = APListJsonParser.getAPListJsonParser(context);
		sendViaEmail = true; // 1:1 문의
		Intent i = getIntent();
		if (i != null) {
			if (i.hasExtra("campaignKey")) {
				campaignKey = i.getStringExtra("campaignKey");
				// Any value containing "null" is treated as missing. For example, "null" and
				// "campaign_null" both become "unknown", and the click handler then refuses to
				// send.
				if (campaignKey == null 
						|| campaignKey.length() <= 0
						|| campaignKey.contains("null")) {
					campaignKey = "unknown";
				}
			}
			if (i.hasExtra("campaignName")) {
				campaignName = i.getStringExtra("campaignName");
				if (campaignName == null 
						|| campaignName.length() <= 0
						|| campaignName.contains("null")) {
					campaignName = "unknown";
				}
			}
			// Only a non-zero int switches to the email path. csSource is read only inside this
			// branch, so on the server path supportEmail stays null.
			if (i.hasExtra("csType") && i.getIntExtra("csType", 0) != 0) {
				sendViaEmail = false; // 이메일 문의
				if (i.hasExtra("csSource")) {
					supportEmail = i.getStringExtra("csSource");
				}
			}
		}

		if (StyleConfig.themeStyle.themeColor != StyleConfig.themeStyle.DEFAULT_THEME) {
			themeColorHex = "#"
					+ Integer.toHexString(StyleConfig.themeStyle.themeColor);
			themeColor = StyleConfig.themeStyle.themeColor;
			// This is a plain subtraction of 0x20 from the red byte. 0xFF3366CC gives 0xFF1366CC;
			// with red below 0x20 the borrow reaches alpha, so 0xFF10AABB gives 0xFEF0AABB.
			pressedColor = themeColor - 0x200000;
		} else {
			// The default theme has a fixed pressed shade instead of a derived one.
			themeColorHex = "#ff7bb833"; // 기본 테마 컬러
			themeColor = 0xFF7BB833; // 기본 테마 컬러
			pressedColor = 0xFF609D19; // 기본 테마 컬러(press)
		}

		if (StyleConfig.themeStyle.textThemeColor != StyleConfig.themeStyle.DEFAULT_TEXT_THEME) {
			textColorHex = "#"
					+ Integer.toHexString(StyleConfig.themeStyle.textThemeColor);
		} else {
			textColorHex = "#ff355b07";
		}

		// Every later pixel size depends on this value, so it must be set before any view is
		// built.
		scale = ScaleUtils.getInverseOfScale(context);
		int corner = (int) (12 * scale);

		// The normal and pressed drawables differ only in fill color; the corners and shape are
		// the same.
		normalBackground = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] {themeColor, themeColor });
		normalBackground.setShape(GradientDrawable.RECTANGLE);
		normalBackground.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});
		normalBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		pressedBackground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{pressedColor, pressedColor});
		pressedBackground.setShape(GradientDrawable.RECTANGLE);
		pressedBackground.setCornerRadii(new float[]{corner, corner, corner, corner, corner, corner, corner, corner});
		pressedBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		buttonBackground = new StateListDrawable();
		// Pressed comes first, then WILD_CARD as the fallback. Reversing the order would show the
		// normal fill even while the button is pressed.
		buttonBackground.addState(new int[]{ android.R.attr.state_pressed }, this.pressedBackground);
		buttonBackground.addState(StateSet.WILD_CARD, this.normalBackground);
		
		sdkInstance = AdPOPcornCore.getAdPOPcornSDKInstance(context);
		parameter = sdkInstance.getParameter();
		// The returned flag is fixed for this build. The tree is not rebuilt if the SDK's answer
		// would change later.
		useNewLayout = sdkInstance.setScreenConfiguration(this);
		
		// The four divider variables are reused for every line below; each assignment is a new
		// view.
		ImageView divider1, divider2, divider3, divider4;
		
		// Side-panel layout: createHeaderView gives a panel 280*scale wide, and the scroll view
		// takes the rest of the width.
		if(useNewLayout) {
			rootLayout = new LinearLayout(context);
			rootLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
			rootLayout.setOrientation(LinearLayout.HORIZONTAL);
			rootLayout.addView(createHeaderView());
			
		} else {
			// Top-bar layout: createHeaderBar gives a strip 96*scale tall above the scroll view.
			rootLayout = new LinearLayout(context);
			rootLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
			rootLayout.setOrientation(LinearLayout.VERTICAL);
			rootLayout.addView(createHeaderBar());
		}
		
		// fillViewport stretches the content to the screen height, which lets the weighted
		// bottomNavigation push the button down on short forms.
		ScrollView scrollLayout = new ScrollView(context);
		scrollLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
		scrollLayout.setFillViewport(true);
		rootLayout.addView(scrollLayout);
		
		LinearLayout scrollContentLayout = new LinearLayout(context);
		scrollContentLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
		scrollContentLayout.setOrientation(LinearLayout.VERTICAL);
		scrollContentLayout.setBackgroundColor(0xffffffff);
		// Focus goes to the container first, so no input has focus when the form opens.
		scrollContentLayout.setFocusable(true);
		scrollContentLayout.setFocusableInTouchMode(true);
		scrollLayout.addView(scrollContentLayout);

		if(useNewLayout) {
			// A shared LayoutParams: the notice, campaign name and other rows in this branch all
			// point at this one object.
			LinearLayout.LayoutParams qaLayoutParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, (int)(86*scale));
			qaLayoutParam.leftMargin = (int)(30*scale);
			qaLayoutParam.rightMargin = (int)(30*scale);
			
			TextView CSNotice0 = new TextView(this);
			CSNotice0.setLayoutParams(qaLayoutParam);
			CSNotice0.setGravity(Gravity.CENTER_VERTICAL);
			// Line breaks are removed so the notice fits the single 86*scale row of the wider
			// layout.
			CSNotice0.setText(strings.cs_notice1.replace("\n", ""));
			CSNotice0.setTypeface(Typeface.DEFAULT);
			CSNotice0.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(24 * scale));
			CSNotice0.setTextColor(Color.parseColor("#222c23"));
			scrollContentLayout.addView(CSNotice0);
			
			divider1 = new ImageView(context);
			divider1.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
			divider1.setBackgroundColor(Color.parseColor(themeColorHex));
			scrollContentLayout.addView(divider1);
			
			divider2 = new ImageView(context);
			divider2.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
			divider2.setBackgroundColor(Color.parseColor("#ffffff"));
			scrollContentLayout.addView(divider2);
			
			// The campaign name is drawn bold in the text theme color; "unknown" is shown as is
			// when the extra was missing or rejected.
			TextView CSCampaignName = new TextView(this);
			CSCampaignName.setLayoutParams(qaLayoutParam);
			CSCampaignName.setGravity(Gravity.CENTER_VERTICAL);
			CSCampaignName.setText(campaignName);
			CSCampaignName.setTypeface(Typeface.DEFAULT);
			CSCampaignName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(32 * scale));
			CSCampaignName.setTextColor(Color.parseColor(textColorHex));
			CSCampaignName.setPaintFlags(
					CSCampaignName.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
			scrollContentLayout.addView(CSCampaignName);
			
			divider3 = new ImageView(context);
			divider3.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
			divider3.setBackgroundColor(Color.parseColor(themeColorHex));
			scrollContentLayout.addView(divider3);
			
			divider4 = new ImageView(context);
			divider4.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
			divider4.setBackgroundColor(Color.parseColor("#ffffff"));
			scrollContentLayout.addView(divider4);

			// Label on the left and message input on the right in one row 224*scale tall.
			LinearLayout qaLayout = new LinearLayout(this);
			LinearLayout.LayoutParams qaLayoutParam2 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, (int)(224*scale));
			qaLayout.setOrientation(LinearLayout.HORIZONTAL);
			qaLayout.setLayoutParams(qaLayoutParam2);
			
			TextView qaTextView = new TextView(this);
			qaTextView.setLayoutParams(new LinearLayout.LayoutParams(
					(int)(290*scale), -1));
			qaTextView.setText(strings.qa_request);
			qaTextView.setTypeface(Typeface.DEFAULT);
			qaTextView.setPadding((int)(30*scale), (int)(28*scale), 0, 0);
			qaTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(32 * scale));
			qaTextView.setTextColor(Color.parseColor(textColorHex));
			qaLayout.addView(qaTextView);
			
			// Vertical lines one pixel wide separate the label column from the input.
			divider1 = new ImageView(context);
			divider1.setLayoutParams(new ViewGroup.LayoutParams(1, -1));
			divider1.setBackgroundColor(Color.parseColor(themeColorHex));
			qaLayout.addView(divider1);
			
			divider3 = new ImageView(context);
			divider3.setLayoutParams(new ViewGroup.LayoutParams(1, -1));
			divider3.setBackgroundColor(Color.parseColor("#ffffff"));
			qaLayout.addView(divider3);
			
			messageInput = new EditText(this);
			// Width 0 with weight 1 gives the input all the width left after the 290*scale label
			// and the two lines.
			LinearLayout.LayoutParams inputParam2 = new LinearLayout.LayoutParams(
					0, (int)(258*scale), 1);
			messageInput.setLayoutParams(inputParam2);			
			messageInput.setGravity(Gravity.TOP);
			messageInput.setPadding((int)(16*scale), (int)(32*scale), (int)(26*scale), 0);
			messageInput.setHint(strings.hint_cs_contents);
			messageInput.setHintTextColor(Color.parseColor("#939394"));
			messageInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(26*scale));
			messageInput.setTextColor(Color.parseColor("#939394"));
			messageInput.setBackgroundColor(0xffffffff);
			messageInput.setTypeface(Typeface.DEFAULT);
			qaLayout.addView(messageInput);
			scrollContentLayout.addView(qaLayout);

			divider2 = new ImageView(context);
			divider2.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
			divider2.setBackgroundColor(Color.parseColor(themeColorHex));
			scrollContentLayout.addView(divider2);

			divider4 = new ImageView(context);
			divider4.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
			divider4.setBackgroundColor(Color.parseColor("#ffffff"));
			scrollContentLayout.addView(divider4);

			// The email row is built like the message row, with a 290*scale label column.
			LinearLayout emailtLayout = new LinearLayout(this);			
			LinearLayout.LayoutParams emailParams3 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, (int)(86*scale));
			emailtLayout.setOrientation(LinearLayout.HORIZONTAL);
			emailtLayout.setLayoutParams(emailParams3);
			
			TextView emailTextView = new TextView(this);
			emailTextView.setLayoutParams(new LinearLayout.LayoutParams((int)(290*scale), -1));
			emailTextView.setGravity(Gravity.CENTER_VERTICAL);
			emailTextView.setPadding((int)(30*scale), 0, 0, 0);
			emailTextView.setText(strings.email_address);
			emailTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(32 * scale));
			emailTextView.setTextColor(Color.parseColor(textColorHex));
			emailTextView.setTypeface(Typeface.DEFAULT);
			emailtLayout.addView(emailTextView);

			divider1 = new ImageView(context);
			divider1.setLayoutParams(new ViewGroup.LayoutParams(1, -1));
			divider1.setBackgroundColor(Color.parseColor(themeColorHex));
			emailtLayout.addView(divider1);
			
			divider3 = new ImageView(context);
			divider3.setLayoutParams(new ViewGroup.LayoutParams(1, -1));
			divider3.setBackgroundColor(Color.parseColor("#ffffff"));
			emailtLayout.addView(divider3);

			// The email input is assigned to the field here, replacing any earlier one.
			emailInput = new EditText(this);
			LinearLayout.LayoutParams emailInputParam2 = new LinearLayout.LayoutParams(
					0, (int)(258*scale), 1);
			emailInputParam2.gravity = Gravity.CENTER_VERTICAL;
			emailInput.setLayoutParams(emailInputParam2);
			emailInput.setPadding((int)(16*scale), 0, 0, 0);
			emailInput.setGravity(Gravity.CENTER_VERTICAL);
			emailInput.setHint(strings.hint_email);
			emailInput.setHintTextColor(Color.parseColor("#939394"));
			emailInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(26*scale));
			emailInput.setTextColor(Color.parseColor("#939394"));
			emailInput.setBackgroundColor(0xffffffff);
			emailtLayout.addView(emailInput);
			scrollContentLayout.addView(emailtLayout);
			
			divider1 = new ImageView(context);
			divider1.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
			divider1.setBackgroundColor(Color.parseColor(themeColorHex));
			scrollContentLayout.addView(divider1);

			divider2 = new ImageView(context);
			divider2.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
			divider2.setBackgroundColor(Color.parseColor("#ffffff"));				
			scrollContentLayout.addView(divider2);
			
			// Padding of 30*scale on each side matches the row margins above, so the text lines up
			// with them.
			TextView emailTextView2 = new TextView(this);
			emailTextView2.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
			emailTextView2.setPadding((int)(30*scale), (int)(8*scale), (int)(30*scale), 0);
			emailTextView2.setText(strings.cs_notice2);
			emailTextView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(24 * scale));
			emailTextView2.setTextColor(Color.parseColor("#939394"));
			emailTextView2.setTypeface(Typeface.DEFAULT);
			scrollContentLayout.addView(emailTextView2);
			
			// Takes the leftover height. RIGHT gravity aligns the button horizontally only, so it
			// sits at the top right of that space.
			LinearLayout bottomNavigation = new LinearLayout(context);
			bottomNavigation.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1));
			bottomNavigation.setGravity(Gravity.RIGHT);
			
			TextView sendButton = new TextView(context);
			sendButton.setGravity(Gravity.CENTER);
			// The send button is 290*scale by 90*scale, with 30*scale space on the right and
			// 20*scale below.
			LinearLayout.LayoutParams sendButtonLayout = new LinearLayout.LayoutParams((int) (290*scale), (int) (90*scale));
			sendButtonLayout.bottomMargin = (int) (20*scale);
			sendButtonLayout.rightMargin = (int) (30*scale);
			sendButton.setLayoutParams(sendButtonLayout);
			sendButton.setText(strings.send_email);
			sendButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (38 * scale));
			sendButton.setTextColor(0xffffffff);
			// A single buttonBackground drawable instance is shared, since only one send button is
			// attached per build.
			sendButton.setBackgroundDrawable(buttonBackground);
			sendButton.setOnClickListener(sendClickListener);
			sendButton.setTypeface(Typeface.DEFAULT);
			bottomNavigation.addView(sendButton);
			scrollContentLayout.addView(bottomNavigation);
		
		} else {
			// Narrower 26*scale margins and stacked rows for the top-bar layout.
			LinearLayout.LayoutParams qaLayoutParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, (int)(86*scale));
			qaLayoutParam.leftMargin = (int)(26*scale);
			qaLayoutParam.rightMargin = (int)(26*scale);

			TextView CSNotice0 = new TextView(this);
			CSNotice0.setLayoutParams(qaLayoutParam);
			CSNotice0.setGravity(Gravity.CENTER_VERTICAL);
			// The notice is kept with its line breaks inside an 86*scale row.
			CSNotice0.setText(strings.cs_notice1);
			CSNotice0.setTypeface(Typeface.DEFAULT);
			CSNotice0.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(24 * scale));
			CSNotice0.setTextColor(Color.parseColor("#222c23"));
			// Narrows the glyphs to 90 percent width; the same setting is used on every text view
			// in this branch.
			CSNotice0.setTextScaleX(0.9f);
			scrollContentLayout.addView(CSNotice0);

			divider1 = new ImageView(context);
			divider1.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
			divider1.setBackgroundColor(Color.parseColor(themeColorHex));
			scrollContentLayout.addView(divider1);

			divider2 = new ImageView(context);
			divider2.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
			divider2.setBackgroundColor(Color.parseColor("#ffffff"));				
			scrollContentLayout.addView(divider2);

			TextView CSCampaignName = new TextView(this);
			CSCampaignName.setLayoutParams(qaLayoutParam);
			CSCampaignName.setGravity(Gravity.CENTER_VERTICAL);
			CSCampaignName.setText(campaignName);
			CSCampaignName.setTypeface(Typeface.DEFAULT);
			CSCampaignName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(32 * scale));
			CSCampaignName.setTextColor(Color.parseColor(textColorHex));
			CSCampaignName.setPaintFlags(
					CSCampaignName.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
			CSCampaignName.setTextScaleX(0.9f);
			scrollContentLayout.addView(CSCampaignName);

			divider3 = new ImageView(context);
			divider3.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
			divider3.setBackgroundColor(Color.parseColor(themeColorHex));
			scrollContentLayout.addView(divider3);

			divider4 = new ImageView(context);
			divider4.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
			divider4.setBackgroundColor(Color.parseColor("#ffffff"));				
			scrollContentLayout.addView(divider4);

			TextView CSTextView = new TextView(this);
			CSTextView.setLayoutParams(qaLayoutParam);
			CSTextView.setGravity(Gravity.CENTER_VERTICAL);
			CSTextView.setText(strings.qa_request);
			CSTextView.setTypeface(Typeface.DEFAULT);
			CSTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(32 * scale));
			CSTextView.setTextColor(Color.parseColor(textColorHex));
			CSTextView.setTextScaleX(0.9f);
			scrollContentLayout.addView(CSTextView);

			// Semi-transparent gray and white lines, each with alpha 0x99, under the label.
			divider1 = new ImageView(context);
			divider1.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
			divider1.setBackgroundColor(Color.parseColor("#993e3f3d"));				
			scrollContentLayout.addView(divider1);

			divider2 = new ImageView(context);
			divider2.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
			divider2.setBackgroundColor(Color.parseColor("#99ffffff"));				
			scrollContentLayout.addView(divider2);

			// A full-width box 258*scale tall, with top gravity so typing starts at the upper
			// edge.
			messageInput = new EditText(this);
			LinearLayout.LayoutParams inputParam2 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, (int)(258*scale));
			messageInput.setLayoutParams(inputParam2);
			messageInput.setGravity(Gravity.TOP);
			messageInput.setPadding((int)(26*scale), (int)(20*scale), (int)(26*scale), 0);
			messageInput.setHint(strings.hint_cs_contents);
			messageInput.setHintTextColor(Color.parseColor("#939394"));
			messageInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(26*scale));
			messageInput.setTextColor(Color.parseColor("#939394"));
			messageInput.setBackgroundColor(0xffffffff);
			messageInput.setTextScaleX(0.9f);
			messageInput.setTypeface(Typeface.DEFAULT);
			scrollContentLayout.addView(messageInput);

			divider1 = new ImageView(context);
			divider1.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
			divider1.setBackgroundColor(Color.parseColor(themeColorHex));
			scrollContentLayout.addView(divider1);

			divider2 = new ImageView(context);
			divider2.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
			divider2.setBackgroundColor(Color.parseColor("#ffffff"));
			scrollContentLayout.addView(divider2);

			TextView emailTextView = new TextView(this);
			emailTextView.setLayoutParams(qaLayoutParam);
			emailTextView.setGravity(Gravity.CENTER_VERTICAL);
			emailTextView.setText(strings.email_address);
			emailTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(32 * scale));
			emailTextView.setTextColor(Color.parseColor(textColorHex));
			emailTextView.setTextScaleX(0.9f);
			emailTextView.setTypeface(Typeface.DEFAULT);
			scrollContentLayout.addView(emailTextView);

			divider1 = new ImageView(context);
			divider1.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
			divider1.setBackgroundColor(Color.parseColor("#993e3f3d"));				
			scrollContentLayout.addView(divider1);

			divider2 = new ImageView(context);
			divider2.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
			divider2.setBackgroundColor(Color.parseColor("#99ffffff"));				
			scrollContentLayout.addView(divider2);

			// The email input spans the full width in its own 86*scale row.
			emailInput = new EditText(this);
			LinearLayout.LayoutParams emailParams2 = new LinearLayout.LayoutParams(
					-1, (int) (86 * scale));
			emailParams2.gravity = Gravity.CENTER_VERTICAL;
			emailInput.setLayoutParams(emailParams2);
			emailInput.setPadding((int)(26*scale), 0, (int)(26*scale), 0);
			emailInput.setGravity(Gravity.CENTER_VERTICAL);
			emailInput.setHint(strings.hint_email);
			emailInput.setHintTextColor(Color.parseColor("#939394"));
			emailInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(26*scale));
			emailInput.setTextColor(Color.parseColor("#939394"));
			emailInput.setBackgroundColor(0xffffffff);
			emailInput.setTextScaleX(0.9f);
			emailInput.setTypeface(Typeface.DEFAULT);
			scrollContentLayout.addView(emailInput);

			divider1 = new ImageView(context);
			divider1.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
			divider1.setBackgroundColor(Color.parseColor(themeColorHex));
			scrollContentLayout.addView(divider1);

			divider2 = new ImageView(context);
			divider2.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
			divider2.setBackgroundColor(Color.parseColor("#ffffff"));				
			scrollContentLayout.addView(divider2);

			TextView emailTextView2 = new TextView(this);
			emailTextView2.setLayoutParams(qaLayoutParam);
			emailTextView2.setGravity(Gravity.CENTER_VERTICAL);
			emailTextView2.setText(strings.cs_notice2);
			emailTextView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(24 * scale));
			emailTextView2.setTextColor(Color.parseColor("#939394"));
			emailTextView2.setTextScaleX(0.9f);
			emailTextView2.setTypeface(Typeface.DEFAULT);
			scrollContentLayout.addView(emailTextView2);

			// CENTER gravity puts the button in the middle of the leftover space, both
			// horizontally and vertically.
			LinearLayout bottomNavigation = new LinearLayout(context);
			bottomNavigation.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1));
			bottomNavigation.setGravity(Gravity.CENTER);

			TextView sendButton = new TextView(context);
			sendButton.setGravity(Gravity.CENTER);
			sendButton.setLayoutParams(new LinearLayout.LayoutParams((int) (290*scale),(int) (90*scale)));
			sendButton.setText(strings.send_email);
			sendButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (38 * scale));
			sendButton.setTextColor(0xffffffff);
			sendButton.setBackgroundDrawable(buttonBackground);
			sendButton.setTypeface(Typeface.DEFAULT);
			sendButton.setOnClickListener(sendClickListener);
			bottomNavigation.addView(sendButton);
			scrollContentLayout.addView(bottomNavigation);
		}
		// Shows the finished tree. Until this call nothing built above is on screen.
		setContentView(rootLayout);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Passes false to adbrix_session whenever the activity leaves the foreground.
		sdkInstance.adbrix_session(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Passes true on every return to the foreground, paired with the false sent in onPause.
		sdkInstance.adbrix_session(true);
	}
	
	/**
	 * Builds the themed top bar: a 56*scale back image at the left that finishes the activity, and
	 * the title centered both ways. The bar is 96*scale tall and matches the parent width.
	 */
	private RelativeLayout createHeaderBar() {
		RelativeLayout headerBar = new RelativeLayout(context);
		headerBar.setLayoutParams(new RelativeLayout.LayoutParams(
				-1, (int) (96 * scale)));

		headerBar.setBackgroundColor(Color.parseColor(themeColorHex));

		ImageView backButton = new ImageView(context);
		RelativeLayout.LayoutParams backButtonLayout = new RelativeLayout.LayoutParams(
				(int) (56 * scale), (int) (56 * scale));
		backButtonLayout.addRule(RelativeLayout.CENTER_VERTICAL);
		backButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		backButtonLayout.leftMargin = (int) (26 * scale);
		backButton.setLayoutParams(backButtonLayout);
		backButton.setScaleType(ScaleType.FIT_XY);
		// The icon is read from the class loader rather than from app resources, so it must be
		// packaged at this classpath location.
		InputStream is = getClassLoader().getResourceAsStream(
				"com/igaworks/adpopcorn/res/ic_back.png");
		Bitmap resourceLogoBitmap = BitmapFactory.decodeStream(is);
		// The stream is closed after decoding; a close failure is only logged and does not stop
		// the header from being built.
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// When no bitmap is decoded, the ImageView stays empty but still takes the area and the
		// clicks.
		if (resourceLogoBitmap != null) {
			backButton.setImageBitmap(resourceLogoBitmap);
		}
		// Tapping back only finishes this activity; it does not stop a task that is already
		// running.
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		headerBar.addView(backButton);

		TextView title = new TextView(context);
		RelativeLayout.LayoutParams titleLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Both centering rules center the title in the whole bar, independent of the back button's
		// width.
		titleLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		titleLayout.addRule(RelativeLayout.CENTER_VERTICAL);
		title.setLayoutParams(titleLayout);
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (44 * scale));
		title.setText(strings.customer_service);
		title.setTypeface(Typeface.DEFAULT);
		title.setTextColor(0xffffffff);
		// 굵게
		title.setPaintFlags(title.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);

		headerBar.addView(title);
		return headerBar;
	}
	
	/**
	 * Builds the side panel used by the horizontal layout: a themed column 280*scale wide and full
	 * height, with a row holding the back image and the title at its top.
	 */
	private LinearLayout createHeaderView() {
		LinearLayout headerLeft = new LinearLayout(this);
		headerLeft.setLayoutParams(new LinearLayout.LayoutParams((int) (280 * scale), -1));
		headerLeft.setOrientation(LinearLayout.VERTICAL);
		headerLeft.setBackgroundColor(Color.parseColor(themeColorHex));

		LinearLayout buttonBar = new LinearLayout(this);
		// The row is 94*scale tall, 20*scale from the top and 18*scale from the left.
		LinearLayout.LayoutParams buttonParam = new LinearLayout.LayoutParams(-1, (int) (94 * scale));
		buttonParam.topMargin = (int)(20*scale);
		
		buttonParam.leftMargin = (int)(18*scale);
		buttonBar.setLayoutParams(buttonParam);
		buttonBar.setOrientation(LinearLayout.HORIZONTAL);

		ImageView mBtn = new ImageView(this);
		LinearLayout.LayoutParams mBtnParam = new LinearLayout.LayoutParams(
				(int) (56 * scale), (int) (56 * scale));
		mBtnParam.rightMargin = (int) (8 * scale);
		mBtn.setLayoutParams(mBtnParam);
		mBtn.setScaleType(ScaleType.FIT_XY);
		// Loads the same classpath icon as createHeaderBar, using the context's class loader.
		InputStream is = context.getClassLoader().getResourceAsStream("com/igaworks/adpopcorn/res/ic_back.png");
		Bitmap resourceBitmap = BitmapFactory.decodeStream(is);
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (resourceBitmap != null) {
			mBtn.setImageBitmap(resourceBitmap);
		}
		mBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		TextView titleText = new TextView(this);
		LinearLayout.LayoutParams titleParam = new LinearLayout.LayoutParams(
				-2, -2);
		titleText.setLayoutParams(titleParam);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (44 * scale));
		titleText.setText(strings.customer_service);
		titleText.setTextColor(0xffffffff);
		titleText.setTypeface(Typeface.DEFAULT);
		// 굵게
		titleText.setPaintFlags(titleText.getPaintFlags()
				| Paint.FAKE_BOLD_TEXT_FLAG);
		// Titles longer than four characters shrink from 44*scale to 34*scale so they fit the
		// narrow panel; a five-character title, for example, gets the smaller size.
		if (titleText.getText().length() > 4) {
			titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (34 * scale));
		}

		// The image comes first, so the title sits to its right after the 8*scale margin.
		buttonBar.addView(mBtn);
		buttonBar.addView(titleText);
		headerLeft.addView(buttonBar);
		return headerLeft;
	}

	/**
	 * Returns a ScrollView holding the top-bar style form, without a header, and adds it to no
	 * parent. A caller must place it in a layout and call setContentView; it assigns messageInput
	 * and emailInput as soon as it runs.
	 */
	private ScrollView createScrollLayout() {
		ScrollView scrollLayout = new ScrollView(context);
		scrollLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
		scrollLayout.setFillViewport(true);

		LinearLayout scrollContentLayout = new LinearLayout(context);
		scrollContentLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
		scrollContentLayout.setOrientation(LinearLayout.VERTICAL);
		scrollContentLayout.setBackgroundColor(0xffffffff);
		scrollContentLayout.setFocusable(true);
		scrollContentLayout.setFocusableInTouchMode(true);
		scrollLayout.addView(scrollContentLayout);
		
		ImageView divider1, divider2, divider3, divider4;

		// The same shared LayoutParams pattern as the top-bar branch of onCreate, with 26*scale
		// margins.
		LinearLayout.LayoutParams qaLayoutParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, (int)(86*scale));
		qaLayoutParam.leftMargin = (int)(26*scale);
		qaLayoutParam.rightMargin = (int)(26*scale);

		TextView CSNotice0 = new TextView(this);
		CSNotice0.setLayoutParams(qaLayoutParam);
		CSNotice0.setGravity(Gravity.CENTER_VERTICAL);
		CSNotice0.setText(strings.cs_notice1);
		CSNotice0.setTypeface(Typeface.DEFAULT);
		CSNotice0.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(24 * scale));
		CSNotice0.setTextColor(Color.parseColor("#222c23"));
		CSNotice0.setTextScaleX(0.9f);
		scrollContentLayout.addView(CSNotice0);

		divider1 = new ImageView(context);
		divider1.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
		divider1.setBackgroundColor(Color.parseColor(themeColorHex));		
		scrollContentLayout.addView(divider1);
		
		divider2 = new ImageView(context);
		divider2.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
		divider2.setBackgroundColor(Color.parseColor("#ffffff"));				
		scrollContentLayout.addView(divider2);
		
		TextView CSCampaignName = new TextView(this);
		CSCampaignName.setLayoutParams(qaLayoutParam);
		CSCampaignName.setGravity(Gravity.CENTER_VERTICAL);
		CSCampaignName.setText(campaignName);
		CSCampaignName.setTypeface(Typeface.DEFAULT);
		CSCampaignName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(32 * scale));
		CSCampaignName.setTextColor(Color.parseColor(textColorHex));
		CSCampaignName.setPaintFlags(
				CSCampaignName.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		CSCampaignName.setTextScaleX(0.9f);
		scrollContentLayout.addView(CSCampaignName);

		divider3 = new ImageView(context);
		divider3.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
		divider3.setBackgroundColor(Color.parseColor(themeColorHex));
		scrollContentLayout.addView(divider3);
		
		divider4 = new ImageView(context);
		divider4.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
		divider4.setBackgroundColor(Color.parseColor("#ffffff"));				
		scrollContentLayout.addView(divider4);
		
		TextView CSTextView = new TextView(this);
		CSTextView.setLayoutParams(qaLayoutParam);
		CSTextView.setGravity(Gravity.CENTER_VERTICAL);
		CSTextView.setText(strings.qa_request);
		CSTextView.setTypeface(Typeface.DEFAULT);
		CSTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(32 * scale));
		CSTextView.setTextColor(Color.parseColor(textColorHex));
		CSTextView.setTextScaleX(0.9f);
		scrollContentLayout.addView(CSTextView);
		
		divider1 = new ImageView(context);
		divider1.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
		divider1.setBackgroundColor(Color.parseColor("#993e3f3d"));				
		scrollContentLayout.addView(divider1);
		
		divider2 = new ImageView(context);
		divider2.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
		divider2.setBackgroundColor(Color.parseColor("#99ffffff"));				
		scrollContentLayout.addView(divider2);
		
		// Overwrites the messageInput field even if this tree is never shown, so the click handler
		// would then read a box the user cannot see.
		messageInput = new EditText(this);
		LinearLayout.LayoutParams inputParam2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, (int)(258*scale));
		messageInput.setLayoutParams(inputParam2);
		messageInput.setGravity(Gravity.TOP);
		messageInput.setPadding((int)(26*scale), (int)(20*scale), (int)(26*scale), 0);
		messageInput.setHint(strings.hint_cs_contents);
		messageInput.setHintTextColor(Color.parseColor("#939394"));
		messageInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(26*scale));
		messageInput.setTextColor(Color.parseColor("#939394"));
		messageInput.setBackgroundColor(0xffffffff);
		messageInput.setTextScaleX(0.9f);
		messageInput.setTypeface(Typeface.DEFAULT);
		scrollContentLayout.addView(messageInput);
		
		divider1 = new ImageView(context);
		divider1.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
		divider1.setBackgroundColor(Color.parseColor(themeColorHex));
		scrollContentLayout.addView(divider1);

		divider2 = new ImageView(context);
		divider2.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
		divider2.setBackgroundColor(Color.parseColor("#ffffff"));
		scrollContentLayout.addView(divider2);

		TextView emailTextView = new TextView(this);
		emailTextView.setLayoutParams(qaLayoutParam);
		emailTextView.setGravity(Gravity.CENTER_VERTICAL);
		emailTextView.setText(strings.email_address);
		emailTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(32 * scale));
		emailTextView.setTextColor(Color.parseColor(textColorHex));
		emailTextView.setTextScaleX(0.9f);
		emailTextView.setTypeface(Typeface.DEFAULT);
		scrollContentLayout.addView(emailTextView);
		
		divider1 = new ImageView(context);
		divider1.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
		divider1.setBackgroundColor(Color.parseColor("#993e3f3d"));				
		scrollContentLayout.addView(divider1);
		
		divider2 = new ImageView(context);
		divider2.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
		divider2.setBackgroundColor(Color.parseColor("#99ffffff"));				
		scrollContentLayout.addView(divider2);
		
		// Likewise replaces the emailInput field with this tree's input.
		emailInput = new EditText(this);
		LinearLayout.LayoutParams emailParams2 = new LinearLayout.LayoutParams(
				-1, (int) (86 * scale));
		emailParams2.gravity = Gravity.CENTER_VERTICAL;
		emailInput.setLayoutParams(emailParams2);
		emailInput.setPadding((int)(26*scale), 0, (int)(26*scale), 0);
		emailInput.setGravity(Gravity.CENTER_VERTICAL);
		emailInput.setHint(strings.hint_email);
		emailInput.setHintTextColor(Color.parseColor("#939394"));
		emailInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(26*scale));
		emailInput.setTextColor(Color.parseColor("#939394"));
		emailInput.setBackgroundColor(0xffffffff);
		emailInput.setTextScaleX(0.9f);
		emailInput.setTypeface(Typeface.DEFAULT);
		scrollContentLayout.addView(emailInput);
		
		divider1 = new ImageView(context);
		divider1.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
		divider1.setBackgroundColor(Color.parseColor(themeColorHex));
		scrollContentLayout.addView(divider1);

		divider2 = new ImageView(context);
		divider2.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
		divider2.setBackgroundColor(Color.parseColor("#ffffff"));				
		scrollContentLayout.addView(divider2);
		
		TextView emailTextView2 = new TextView(this);
		emailTextView2.setLayoutParams(qaLayoutParam);
		emailTextView2.setGravity(Gravity.CENTER_VERTICAL);
		emailTextView2.setText(strings.cs_notice2);
		emailTextView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(24 * scale));
		emailTextView2.setTextColor(Color.parseColor("#939394"));
		emailTextView2.setTextScaleX(0.9f);
		emailTextView2.setTypeface(Typeface.DEFAULT);
		scrollContentLayout.addView(emailTextView2);
		
		// The weighted bottom row centers the button in the remaining height, as in the top-bar
		// branch of onCreate.
		LinearLayout bottomNavigation = new LinearLayout(context);
		bottomNavigation.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1));
		bottomNavigation.setGravity(Gravity.CENTER);
		
		TextView sendButton = new TextView(context);
		sendButton.setGravity(Gravity.CENTER);
		sendButton.setLayoutParams(new LinearLayout.LayoutParams((int) (290*scale),(int) (90*scale)));
		sendButton.setText(strings.send_email);
		sendButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (38 * scale));
		sendButton.setTextColor(0xffffffff);
		sendButton.setBackgroundDrawable(buttonBackground);
		sendButton.setTypeface(Typeface.DEFAULT);
		sendButton.setOnClickListener(sendClickListener);
		bottomNavigation.addView(sendButton);
		scrollContentLayout.addView(bottomNavigation);

		// The content is already attached inside the ScrollView, so the caller only needs to add
		// the returned view.
		return scrollLayout;
	}
	
	/**
	 * The side-panel counterpart of createScrollLayout: the same two-column rows as the horizontal
	 * branch of onCreate, returned without a header or a parent.
	 */
	private ScrollView createScrollLayoutAlt() {
		ScrollView scrollLayout = new ScrollView(context);
		scrollLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
		scrollLayout.setFillViewport(true);

		LinearLayout scrollContentLayout = new LinearLayout(context);
		scrollContentLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
		scrollContentLayout.setOrientation(LinearLayout.VERTICAL);
		scrollContentLayout.setBackgroundColor(0xffffffff);
		scrollContentLayout.setFocusable(true);
		scrollContentLayout.setFocusableInTouchMode(true);
		scrollLayout.addView(scrollContentLayout);
		
		ImageView divider1, divider2, divider3, divider4;
		
		LinearLayout.LayoutParams qaLayoutParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, (int)(86*scale));
		qaLayoutParam.leftMargin = (int)(30*scale);
		qaLayoutParam.rightMargin = (int)(30*scale);
		
		TextView CSNotice0 = new TextView(this);
		CSNotice0.setLayoutParams(qaLayoutParam);
		CSNotice0.setGravity(Gravity.CENTER_VERTICAL);
		// The notice is flattened to one line, as in the side-panel branch of onCreate.
		CSNotice0.setText(strings.cs_notice1.replace("\n", ""));
		CSNotice0.setTypeface(Typeface.DEFAULT);
		CSNotice0.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(24 * scale));
		CSNotice0.setTextColor(Color.parseColor("#222c23"));
		scrollContentLayout.addView(CSNotice0);
		
		divider1 = new ImageView(context);
		divider1.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
		divider1.setBackgroundColor(Color.parseColor(themeColorHex));
		scrollContentLayout.addView(divider1);
		
		divider2 = new ImageView(context);
		divider2.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
		divider2.setBackgroundColor(Color.parseColor("#ffffff"));
		scrollContentLayout.addView(divider2);
		
		TextView CSCampaignName = new TextView(this);
		CSCampaignName.setLayoutParams(qaLayoutParam);
		CSCampaignName.setGravity(Gravity.CENTER_VERTICAL);
		CSCampaignName.setText(campaignName);
		CSCampaignName.setTypeface(Typeface.DEFAULT);
		CSCampaignName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(32 * scale));
		CSCampaignName.setTextColor(Color.parseColor(textColorHex));
		CSCampaignName.setPaintFlags(
				CSCampaignName.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		scrollContentLayout.addView(CSCampaignName);
		
		divider3 = new ImageView(context);
		divider3.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
		divider3.setBackgroundColor(Color.parseColor(themeColorHex));
		scrollContentLayout.addView(divider3);
		
		divider4 = new ImageView(context);
		divider4.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
		divider4.setBackgroundColor(Color.parseColor("#ffffff"));
		scrollContentLayout.addView(divider4);
		
		// A row 224*scale tall pairs the label column with the weighted message input.
		LinearLayout qaLayout = new LinearLayout(this);
		LinearLayout.LayoutParams qaLayoutParam2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, (int)(224*scale));
		qaLayout.setOrientation(LinearLayout.HORIZONTAL);
		qaLayout.setLayoutParams(qaLayoutParam2);
		
		TextView qaTextView = new TextView(this);
		qaTextView.setLayoutParams(new LinearLayout.LayoutParams(
				(int)(290*scale), -1));
		qaTextView.setText(strings.qa_request);
		qaTextView.setTypeface(Typeface.DEFAULT);
		qaTextView.setPadding((int)(30*scale), (int)(28*scale), 0, 0);
		qaTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(32 * scale));
		qaTextView.setTextColor(Color.parseColor(textColorHex));
		qaLayout.addView(qaTextView);
		
		divider1 = new ImageView(context);
		divider1.setLayoutParams(new ViewGroup.LayoutParams(1, -1));
		divider1.setBackgroundColor(Color.parseColor(themeColorHex));
		qaLayout.addView(divider1);
		
		divider3 = new ImageView(context);
		divider3.setLayoutParams(new ViewGroup.LayoutParams(1, -1));
		divider3.setBackgroundColor(Color.parseColor("#ffffff"));
		qaLayout.addView(divider3);
		
		// Reassigns messageInput, with the same effect on the click handler as in
		// createScrollLayout.
		messageInput = new EditText(this);
		LinearLayout.LayoutParams inputParam2 = new LinearLayout.LayoutParams(
				0, (int)(258*scale), 1);
		messageInput.setLayoutParams(inputParam2);			
		messageInput.setGravity(Gravity.TOP);
		messageInput.setPadding((int)(16*scale), (int)(32*scale), (int)(26*scale), 0);
		messageInput.setHint(strings.hint_cs_contents);
		messageInput.setHintTextColor(Color.parseColor("#939394"));
		messageInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(26*scale));
		messageInput.setTextColor(Color.parseColor("#939394"));
		messageInput.setBackgroundColor(0xffffffff);
		messageInput.setTypeface(Typeface.DEFAULT);
		qaLayout.addView(messageInput);
		scrollContentLayout.addView(qaLayout);

		divider2 = new ImageView(context);
		divider2.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
		divider2.setBackgroundColor(Color.parseColor(themeColorHex));
		scrollContentLayout.addView(divider2);

		divider4 = new ImageView(context);
		divider4.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
		divider4.setBackgroundColor(Color.parseColor("#ffffff"));
		scrollContentLayout.addView(divider4);

		LinearLayout emailtLayout = new LinearLayout(this);			
		LinearLayout.LayoutParams emailParams3 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, (int)(86*scale));
		emailtLayout.setOrientation(LinearLayout.HORIZONTAL);
		emailtLayout.setLayoutParams(emailParams3);
		
		TextView emailTextView = new TextView(this);
		emailTextView.setLayoutParams(new LinearLayout.LayoutParams((int)(290*scale), -1));
		emailTextView.setGravity(Gravity.CENTER_VERTICAL);
		emailTextView.setPadding((int)(30*scale), 0, 0, 0);
		emailTextView.setText(strings.email_address);
		emailTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(32 * scale));
		emailTextView.setTextColor(Color.parseColor(textColorHex));
		emailTextView.setTypeface(Typeface.DEFAULT);
		emailtLayout.addView(emailTextView);

		divider1 = new ImageView(context);
		divider1.setLayoutParams(new ViewGroup.LayoutParams(1, -1));
		divider1.setBackgroundColor(Color.parseColor(themeColorHex));
		emailtLayout.addView(divider1);
		
		divider3 = new ImageView(context);
		divider3.setLayoutParams(new ViewGroup.LayoutParams(1, -1));
		divider3.setBackgroundColor(Color.parseColor("#ffffff"));
		emailtLayout.addView(divider3);

		// Reassigns emailInput; the input is weighted to fill the row width after the label.
		emailInput = new EditText(this);
		LinearLayout.LayoutParams emailInputParam2 = new LinearLayout.LayoutParams(
				0, (int)(258*scale), 1);
		emailInputParam2.gravity = Gravity.CENTER_VERTICAL;
		emailInput.setLayoutParams(emailInputParam2);
		emailInput.setPadding((int)(16*scale), 0, 0, 0);
		emailInput.setGravity(Gravity.CENTER_VERTICAL);
		emailInput.setHint(strings.hint_email);
		emailInput.setHintTextColor(Color.parseColor("#939394"));
		emailInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(26*scale));
		emailInput.setTextColor(Color.parseColor("#939394"));
		emailInput.setBackgroundColor(0xffffffff);
		emailtLayout.addView(emailInput);
		scrollContentLayout.addView(emailtLayout);
		
		divider1 = new ImageView(context);
		divider1.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
		divider1.setBackgroundColor(Color.parseColor(themeColorHex));
		scrollContentLayout.addView(divider1);

		divider2 = new ImageView(context);
		divider2.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
		divider2.setBackgroundColor(Color.parseColor("#ffffff"));				
		scrollContentLayout.addView(divider2);
		
		TextView emailTextView2 = new TextView(this);
		emailTextView2.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
		emailTextView2.setPadding((int)(30*scale), (int)(8*scale), (int)(30*scale), 0);
		emailTextView2.setText(strings.cs_notice2);
		emailTextView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(24 * scale));
		emailTextView2.setTextColor(Color.parseColor("#939394"));
		emailTextView2.setTypeface(Typeface.DEFAULT);
		scrollContentLayout.addView(emailTextView2);
		
		// RIGHT gravity with right and bottom margins puts the button at the right side.
		LinearLayout bottomNavigation = new LinearLayout(context);
		bottomNavigation.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1));
		bottomNavigation.setGravity(Gravity.RIGHT);
		
		TextView sendButton = new TextView(context);
		sendButton.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams sendButtonLayout = new LinearLayout.LayoutParams((int) (290*scale), (int) (90*scale));
		sendButtonLayout.bottomMargin = (int) (20*scale);
		sendButtonLayout.rightMargin = (int) (30*scale);
		sendButton.setLayoutParams(sendButtonLayout);
		sendButton.setText(strings.send_email);
		sendButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (38 * scale));
		sendButton.setTextColor(0xffffffff);
		sendButton.setBackgroundDrawable(buttonBackground);
		sendButton.setOnClickListener(sendClickListener);
		sendButton.setTypeface(Typeface.DEFAULT);
		bottomNavigation.addView(sendButton);
		scrollContentLayout.addView(bottomNavigation);
		// The caller places this view next to a header, for example one from createHeaderView.
		return scrollLayout;
	}
	
	/**
	 * Rebuilds the top-bar form and shows it, without rereading extras or rebuilding drawables.
	 * strings, scale, the colors and buttonBackground must already be set, either by onCreate or
	 * by initialize.
	 */
	private void buildPortraitLayout(){
		rootLayout = new LinearLayout(context);
		rootLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		// A vertical root with the header bar first, so the form sits below it.
		rootLayout.addView(createHeaderBar());
		
		ScrollView scrollLayout = new ScrollView(context);
		scrollLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
		scrollLayout.setFillViewport(true);
		rootLayout.addView(scrollLayout);
		
		LinearLayout scrollContentLayout = new LinearLayout(context);
		scrollContentLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
		scrollContentLayout.setOrientation(LinearLayout.VERTICAL);
		scrollContentLayout.setBackgroundColor(0xffffffff);
		scrollContentLayout.setFocusable(true);
		scrollContentLayout.setFocusableInTouchMode(true);
		scrollLayout.addView(scrollContentLayout);
		
		ImageView divider1, divider2, divider3, divider4;
		
		// Shared 86*scale row parameters with 26*scale margins, as in the top-bar branch of
		// onCreate.
		LinearLayout.LayoutParams qaLayoutParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, (int)(86*scale));
		qaLayoutParam.leftMargin = (int)(26*scale);
		qaLayoutParam.rightMargin = (int)(26*scale);

		TextView CSNotice0 = new TextView(this);
		CSNotice0.setLayoutParams(qaLayoutParam);
		CSNotice0.setGravity(Gravity.CENTER_VERTICAL);
		CSNotice0.setText(strings.cs_notice1);
		CSNotice0.setTypeface(Typeface.DEFAULT);
		CSNotice0.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(24 * scale));
		CSNotice0.setTextColor(Color.parseColor("#222c23"));
		CSNotice0.setTextScaleX(0.9f);
		scrollContentLayout.addView(CSNotice0);

		divider1 = new ImageView(context);
		divider1.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
		divider1.setBackgroundColor(Color.parseColor(themeColorHex));		
		scrollContentLayout.addView(divider1);
		
		divider2 = new ImageView(context);
		divider2.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
		divider2.setBackgroundColor(Color.parseColor("#ffffff"));				
		scrollContentLayout.addView(divider2);
		
		TextView CSCampaignName = new TextView(this);
		CSCampaignName.setLayoutParams(qaLayoutParam);
		CSCampaignName.setGravity(Gravity.CENTER_VERTICAL);
		CSCampaignName.setText(campaignName);
		CSCampaignName.setTypeface(Typeface.DEFAULT);
		CSCampaignName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(32 * scale));
		CSCampaignName.setTextColor(Color.parseColor(textColorHex));
		CSCampaignName.setPaintFlags(
				CSCampaignName.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		CSCampaignName.setTextScaleX(0.9f);
		scrollContentLayout.addView(CSCampaignName);

		divider3 = new ImageView(context);
		divider3.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
		divider3.setBackgroundColor(Color.parseColor(themeColorHex));
		scrollContentLayout.addView(divider3);
		
		divider4 = new ImageView(context);
		divider4.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
		divider4.setBackgroundColor(Color.parseColor("#ffffff"));				
		scrollContentLayout.addView(divider4);
		
		TextView CSTextView = new TextView(this);
		CSTextView.setLayoutParams(qaLayoutParam);
		CSTextView.setGravity(Gravity.CENTER_VERTICAL);
		CSTextView.setText(strings.qa_request);
		CSTextView.setTypeface(Typeface.DEFAULT);
		CSTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(32 * scale));
		CSTextView.setTextColor(Color.parseColor(textColorHex));
		CSTextView.setTextScaleX(0.9f);
		scrollContentLayout.addView(CSTextView);
		
		divider1 = new ImageView(context);
		divider1.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
		divider1.setBackgroundColor(Color.parseColor("#993e3f3d"));				
		scrollContentLayout.addView(divider1);
		
		divider2 = new ImageView(context);
		divider2.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
		divider2.setBackgroundColor(Color.parseColor("#99ffffff"));				
		scrollContentLayout.addView(divider2);
		
		// The new message box starts empty and becomes the one the click handler reads.
		messageInput = new EditText(this);
		LinearLayout.LayoutParams inputParam2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, (int)(258*scale));
		messageInput.setLayoutParams(inputParam2);
		messageInput.setGravity(Gravity.TOP);
		messageInput.setPadding((int)(26*scale), (int)(20*scale), (int)(26*scale), 0);
		messageInput.setHint(strings.hint_cs_contents);
		messageInput.setHintTextColor(Color.parseColor("#939394"));
		messageInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(26*scale));
		messageInput.setTextColor(Color.parseColor("#939394"));
		messageInput.setBackgroundColor(0xffffffff);
		messageInput.setTextScaleX(0.9f);
		messageInput.setTypeface(Typeface.DEFAULT);
		scrollContentLayout.addView(messageInput);
		
		divider1 = new ImageView(context);
		divider1.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
		divider1.setBackgroundColor(Color.parseColor(themeColorHex));
		scrollContentLayout.addView(divider1);

		divider2 = new ImageView(context);
		divider2.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
		divider2.setBackgroundColor(Color.parseColor("#ffffff"));
		scrollContentLayout.addView(divider2);

		TextView emailTextView = new TextView(this);
		emailTextView.setLayoutParams(qaLayoutParam);
		emailTextView.setGravity(Gravity.CENTER_VERTICAL);
		emailTextView.setText(strings.email_address);
		emailTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(32 * scale));
		emailTextView.setTextColor(Color.parseColor(textColorHex));
		emailTextView.setTextScaleX(0.9f);
		emailTextView.setTypeface(Typeface.DEFAULT);
		scrollContentLayout.addView(emailTextView);
		
		divider1 = new ImageView(context);
		divider1.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
		divider1.setBackgroundColor(Color.parseColor("#993e3f3d"));				
		scrollContentLayout.addView(divider1);
		
		divider2 = new ImageView(context);
		divider2.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
		divider2.setBackgroundColor(Color.parseColor("#99ffffff"));				
		scrollContentLayout.addView(divider2);
		
		// The new email box replaces the field's previous EditText.
		emailInput = new EditText(this);
		LinearLayout.LayoutParams emailParams2 = new LinearLayout.LayoutParams(
				-1, (int) (86 * scale));
		emailParams2.gravity = Gravity.CENTER_VERTICAL;
		emailInput.setLayoutParams(emailParams2);
		emailInput.setPadding((int)(26*scale), 0, (int)(26*scale), 0);
		emailInput.setGravity(Gravity.CENTER_VERTICAL);
		emailInput.setHint(strings.hint_email);
		emailInput.setHintTextColor(Color.parseColor("#939394"));
		emailInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(26*scale));
		emailInput.setTextColor(Color.parseColor("#939394"));
		emailInput.setBackgroundColor(0xffffffff);
		emailInput.setTextScaleX(0.9f);
		emailInput.setTypeface(Typeface.DEFAULT);
		scrollContentLayout.addView(emailInput);
		
		divider1 = new ImageView(context);
		divider1.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
		divider1.setBackgroundColor(Color.parseColor(themeColorHex));
		scrollContentLayout.addView(divider1);

		divider2 = new ImageView(context);
		divider2.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
		divider2.setBackgroundColor(Color.parseColor("#ffffff"));				
		scrollContentLayout.addView(divider2);
		
		TextView emailTextView2 = new TextView(this);
		emailTextView2.setLayoutParams(qaLayoutParam);
		emailTextView2.setGravity(Gravity.CENTER_VERTICAL);
		emailTextView2.setText(strings.cs_notice2);
		emailTextView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(24 * scale));
		emailTextView2.setTextColor(Color.parseColor("#939394"));
		emailTextView2.setTextScaleX(0.9f);
		emailTextView2.setTypeface(Typeface.DEFAULT);
		scrollContentLayout.addView(emailTextView2);
		
		// The leftover height below the notice holds the centered send button.
		LinearLayout bottomNavigation = new LinearLayout(context);
		bottomNavigation.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1));
		bottomNavigation.setGravity(Gravity.CENTER);
		
		TextView sendButton = new TextView(context);
		sendButton.setGravity(Gravity.CENTER);
		sendButton.setLayoutParams(new LinearLayout.LayoutParams((int) (290*scale),(int) (90*scale)));
		sendButton.setText(strings.send_email);
		sendButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (38 * scale));
		sendButton.setTextColor(0xffffffff);
		sendButton.setBackgroundDrawable(buttonBackground);
		sendButton.setTypeface(Typeface.DEFAULT);
		sendButton.setOnClickListener(sendClickListener);
		bottomNavigation.addView(sendButton);
		scrollContentLayout.addView(bottomNavigation);
		// Replaces the content view; text typed into the previous tree is dropped.
		setContentView(rootLayout);
	}
	
	/**
	 * Rebuilds the side-panel form and shows it. It has the same preconditions as
	 * buildPortraitLayout and produces the same tree as the horizontal branch of onCreate.
	 */
	private void buildLandscapeLayout(){
		rootLayout = new LinearLayout(context);
		rootLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
		rootLayout.setOrientation(LinearLayout.HORIZONTAL);
		// A horizontal root: the panel from createHeaderView on the left, the scroll view on the
		// right.
		rootLayout.addView(createHeaderView());
		
		ScrollView scrollLayout = new ScrollView(context);
		scrollLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
		scrollLayout.setFillViewport(true);
		rootLayout.addView(scrollLayout);
		
		LinearLayout scrollContentLayout = new LinearLayout(context);
		scrollContentLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
		scrollContentLayout.setOrientation(LinearLayout.VERTICAL);
		scrollContentLayout.setBackgroundColor(0xffffffff);
		scrollContentLayout.setFocusable(true);
		scrollContentLayout.setFocusableInTouchMode(true);
		scrollLayout.addView(scrollContentLayout);
		
		ImageView divider1, divider2, divider3, divider4;
		
		LinearLayout.LayoutParams qaLayoutParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, (int)(86*scale));
		qaLayoutParam.leftMargin = (int)(30*scale);
		qaLayoutParam.rightMargin = (int)(30*scale);
		
		TextView CSNotice0 = new TextView(this);
		CSNotice0.setLayoutParams(qaLayoutParam);
		CSNotice0.setGravity(Gravity.CENTER_VERTICAL);
		// The first notice is shown without line breaks, on one row.
		CSNotice0.setText(strings.cs_notice1.replace("\n", ""));
		CSNotice0.setTypeface(Typeface.DEFAULT);
		CSNotice0.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(24 * scale));
		CSNotice0.setTextColor(Color.parseColor("#222c23"));
		scrollContentLayout.addView(CSNotice0);
		
		divider1 = new ImageView(context);
		divider1.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
		divider1.setBackgroundColor(Color.parseColor(themeColorHex));
		scrollContentLayout.addView(divider1);
		
		divider2 = new ImageView(context);
		divider2.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
		divider2.setBackgroundColor(Color.parseColor("#ffffff"));
		scrollContentLayout.addView(divider2);
		
		TextView CSCampaignName = new TextView(this);
		CSCampaignName.setLayoutParams(qaLayoutParam);
		CSCampaignName.setGravity(Gravity.CENTER_VERTICAL);
		CSCampaignName.setText(campaignName);
		CSCampaignName.setTypeface(Typeface.DEFAULT);
		CSCampaignName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(32 * scale));
		CSCampaignName.setTextColor(Color.parseColor(textColorHex));
		CSCampaignName.setPaintFlags(
				CSCampaignName.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		scrollContentLayout.addView(CSCampaignName);
		
		divider3 = new ImageView(context);
		divider3.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
		divider3.setBackgroundColor(Color.parseColor(themeColorHex));
		scrollContentLayout.addView(divider3);
		
		divider4 = new ImageView(context);
		divider4.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
		divider4.setBackgroundColor(Color.parseColor("#ffffff"));
		scrollContentLayout.addView(divider4);
		
		// The two-column message row: a 290*scale label, two one-pixel lines and the weighted
		// input.
		LinearLayout qaLayout = new LinearLayout(this);
		LinearLayout.LayoutParams qaLayoutParam2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, (int)(224*scale));
		qaLayout.setOrientation(LinearLayout.HORIZONTAL);
		qaLayout.setLayoutParams(qaLayoutParam2);
		
		TextView qaTextView = new TextView(this);
		qaTextView.setLayoutParams(new LinearLayout.LayoutParams(
				(int)(290*scale), -1));
		qaTextView.setText(strings.qa_request);
		qaTextView.setTypeface(Typeface.DEFAULT);
		qaTextView.setPadding((int)(30*scale), (int)(28*scale), 0, 0);
		qaTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(32 * scale));
		qaTextView.setTextColor(Color.parseColor(textColorHex));
		qaLayout.addView(qaTextView);
		
		divider1 = new ImageView(context);
		divider1.setLayoutParams(new ViewGroup.LayoutParams(1, -1));
		divider1.setBackgroundColor(Color.parseColor(themeColorHex));
		qaLayout.addView(divider1);
		
		divider3 = new ImageView(context);
		divider3.setLayoutParams(new ViewGroup.LayoutParams(1, -1));
		divider3.setBackgroundColor(Color.parseColor("#ffffff"));
		qaLayout.addView(divider3);
		
		// Reassigns messageInput for the click handler.
		messageInput = new EditText(this);
		LinearLayout.LayoutParams inputParam2 = new LinearLayout.LayoutParams(
				0, (int)(258*scale), 1);
		messageInput.setLayoutParams(inputParam2);			
		messageInput.setGravity(Gravity.TOP);
		messageInput.setPadding((int)(16*scale), (int)(32*scale), (int)(26*scale), 0);
		messageInput.setHint(strings.hint_cs_contents);
		messageInput.setHintTextColor(Color.parseColor("#939394"));
		messageInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(26*scale));
		messageInput.setTextColor(Color.parseColor("#939394"));
		messageInput.setBackgroundColor(0xffffffff);
		messageInput.setTypeface(Typeface.DEFAULT);
		qaLayout.addView(messageInput);
		scrollContentLayout.addView(qaLayout);

		divider2 = new ImageView(context);
		divider2.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
		divider2.setBackgroundColor(Color.parseColor(themeColorHex));
		scrollContentLayout.addView(divider2);

		divider4 = new ImageView(context);
		divider4.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
		divider4.setBackgroundColor(Color.parseColor("#ffffff"));
		scrollContentLayout.addView(divider4);

		// The two-column email row, 86*scale tall.
		LinearLayout emailLayout = new LinearLayout(this);			
		LinearLayout.LayoutParams emailParams3 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, (int)(86*scale));
		emailLayout.setOrientation(LinearLayout.HORIZONTAL);
		emailLayout.setLayoutParams(emailParams3);
		
		TextView emailTextView = new TextView(this);
		emailTextView.setLayoutParams(new LinearLayout.LayoutParams((int)(290*scale), -1));
		emailTextView.setGravity(Gravity.CENTER_VERTICAL);
		emailTextView.setPadding((int)(30*scale), 0, 0, 0);
		emailTextView.setText(strings.email_address);
		emailTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(32 * scale));
		emailTextView.setTextColor(Color.parseColor(textColorHex));
		emailTextView.setTypeface(Typeface.DEFAULT);
		emailLayout.addView(emailTextView);

		divider1 = new ImageView(context);
		divider1.setLayoutParams(new ViewGroup.LayoutParams(1, -1));
		divider1.setBackgroundColor(Color.parseColor(themeColorHex));
		emailLayout.addView(divider1);
		
		divider3 = new ImageView(context);
		divider3.setLayoutParams(new ViewGroup.LayoutParams(1, -1));
		divider3.setBackgroundColor(Color.parseColor("#ffffff"));
		emailLayout.addView(divider3);

		// Reassigns emailInput; width 0 with weight 1 fills the row.
		emailInput = new EditText(this);
		LinearLayout.LayoutParams emailInputParam2 = new LinearLayout.LayoutParams(
				0, (int)(258*scale), 1);
		emailInputParam2.gravity = Gravity.CENTER_VERTICAL;
		emailInput.setLayoutParams(emailInputParam2);
		emailInput.setPadding((int)(16*scale), 0, 0, 0);
		emailInput.setGravity(Gravity.CENTER_VERTICAL);
		emailInput.setHint(strings.hint_email);
		emailInput.setHintTextColor(Color.parseColor("#939394"));
		emailInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(26*scale));
		emailInput.setTextColor(Color.parseColor("#939394"));
		emailInput.setBackgroundColor(0xffffffff);
		emailLayout.addView(emailInput);
		scrollContentLayout.addView(emailLayout);
		
		divider1 = new ImageView(context);
		divider1.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
		divider1.setBackgroundColor(Color.parseColor(themeColorHex));
		scrollContentLayout.addView(divider1);

		divider2 = new ImageView(context);
		divider2.setLayoutParams(new ViewGroup.LayoutParams(-1, 1));
		divider2.setBackgroundColor(Color.parseColor("#ffffff"));				
		scrollContentLayout.addView(divider2);
		
		TextView emailTextView2 = new TextView(this);
		emailTextView2.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
		emailTextView2.setPadding((int)(30*scale), (int)(8*scale), (int)(30*scale), 0);
		emailTextView2.setText(strings.cs_notice2);
		emailTextView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(24 * scale));
		emailTextView2.setTextColor(Color.parseColor("#939394"));
		emailTextView2.setTypeface(Typeface.DEFAULT);
		scrollContentLayout.addView(emailTextView2);
		
		// The leftover height holds the right-aligned send button.
		LinearLayout bottomNav = new LinearLayout(context);
		bottomNav.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1));
		bottomNav.setGravity(Gravity.RIGHT);
		
		TextView sendButton = new TextView(context);
		sendButton.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams mBtnParam = new LinearLayout.LayoutParams((int) (290*scale), (int) (90*scale));
		mBtnParam.bottomMargin = (int) (20*scale);
		mBtnParam.rightMargin = (int) (30*scale);
		sendButton.setLayoutParams(mBtnParam);
		sendButton.setText(strings.send_email);
		sendButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (38 * scale));
		sendButton.setTextColor(0xffffffff);
		sendButton.setBackgroundDrawable(buttonBackground);
		sendButton.setOnClickListener(sendClickListener);
		sendButton.setTypeface(Typeface.DEFAULT);
		bottomNav.addView(sendButton);
		scrollContentLayout.addView(bottomNav);
		// Shows the new tree and discards the previous one along with its typed text.
		setContentView(rootLayout);
	}
	
	/**
	 * An inner class, so it reads and writes the activity's seqNo, parameter and context fields
	 * and calls dismissProgress. It posts an empty form, reads a JSON int named seqNo, and when
	 * that is positive it starts an InquiryTask with the message and email it was given.
	 */
	final class SeqNoTask extends AsyncTask<String, String, String> {
		private String url = "https://support.adservice.example/getseqno";
		/**
		 * Stays "" when the response has no entity; onPostExecute then parses "" and its
		 * JSONException handler shows the error toast.
		 */
		private String result = "";
		/**
		 * The message and email are held only so they can be passed to the InquiryTask started
		 * after a positive reply.
		 */
		private String message;
		private String email;

		public SeqNoTask(String message, String email) {
			this.message = message;
			this.email = email;
		}

		@Override
		protected String doInBackground(String... params) {
			// Runs on a background thread. execute() is called with no arguments, so params is
			// empty.
			try {
				org.apache.http.params.HttpParams httpParameters = new org.apache.http.params.BasicHttpParams();
				// Connect and read timeouts are each 3000 ms; a slower server ends in the catch
				// below.
				int timeoutConnection = 3000;
				org.apache.http.params.HttpConnectionParams
						.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 3000;
				org.apache.http.params.HttpConnectionParams.setSoTimeout(
						httpParameters, timeoutSocket);

				org.apache.http.client.HttpClient httpclient = new org.apache.http.impl.client.DefaultHttpClient(
						httpParameters);
				org.apache.http.client.methods.HttpPost request = new org.apache.http.client.methods.HttpPost(
						url);

				// No fields are added, so the body is an empty URL-encoded form.
				List<org.apache.http.NameValuePair> nameValuePairs = new ArrayList<org.apache.http.NameValuePair>();
				request.setEntity(new org.apache.http.client.entity.UrlEncodedFormEntity(
						nameValuePairs, org.apache.http.protocol.HTTP.UTF_8));
				org.apache.http.HttpResponse response = httpclient
						.execute(request);
				org.apache.http.HttpEntity responseEntity = response
						.getEntity();
				// Any HTTP status is read as a body here; only the later JSON parse decides
				// success.
				if (responseEntity != null) {
					result = org.apache.http.util.EntityUtils
							.toString(responseEntity);
				}
			} catch (Exception e) {
				// This runs on the worker thread. The null return still reaches onPostExecute,
				// whose own dismissProgress then finds the field already null and does nothing.
				dismissProgress();
				e.printStackTrace();
				return null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(String response) {
			super.onPostExecute(response);
			// A null response means the request threw, so the user sees the default error.
			if (response == null) {
				dismissProgress();
				Toast.makeText(context, strings.error_default,
						Toast.LENGTH_LONG).show();
				return;
			}

			try {
				JSONObject jObject = new JSONObject(response);
				// A missing or non-numeric "seqNo" key throws JSONException, and the catch below
				// closes the dialog with the default error toast. The value is stored before the positivity
				// check, so a reply of 0 keeps the next click on the fetch path.
				seqNo = jObject.getInt("seqNo");
				// With a positive number the dialog stays open and the send continues in
				// InquiryTask. For example, a reply {"seqNo":7} posts seqNo "7".
				if (seqNo > 0) {
					new InquiryTask(parameter.getMc(), parameter.getUsn(),
							message, email, Integer.toString(seqNo), "")
							.execute();
				} else {
					// Zero or negative stops the send here. seqNo already holds that value, so the
					// next click fetches again.
					dismissProgress();
					Toast.makeText(context, strings.error_default,
							Toast.LENGTH_LONG).show();
					return;
				}
			} catch (JSONException e) {
				// Malformed JSON, an empty body or a missing key all end here with the default
				// error toast.
				dismissProgress();
				Toast.makeText(context, strings.error_default,
						Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
	}

	/**
	 * Posts seven URL-encoded fields: campaignKey (read from the activity when it runs),
	 * mediaCode, usn, message, email, seqNo and log. The exact reply "add success" closes the
	 * activity; any other reply, or a failure, shows the default error and leaves the form open.
	 */
	final class InquiryTask extends AsyncTask<String, String, String> {
		private String url = "https://support.adservice.example/request";
		/**
		 * Stays "" when the reply has no entity, and that fails the exact-match check in
		 * onPostExecute.
		 */
		private String result = "";

		private String mc;
		private String usn;
		private String message;
		private String email;
		private String seqNo;
		private String log;

		/**
		 * seqNo arrives as a decimal string, and both callers in this class pass "" as log.
		 */
		public InquiryTask(String mc, String usn, String message, String email,
				String seqNo, String log) {
			this.mc = mc;
			this.usn = usn;
			this.message = message;
			this.email = email;
			this.seqNo = seqNo;
			this.log = log;
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				org.apache.http.params.HttpParams httpParameters = new org.apache.http.params.BasicHttpParams();
				// The same 3000 ms connect and read timeouts as SeqNoTask.
				int timeoutConnection = 3000;
				org.apache.http.params.HttpConnectionParams
						.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 3000;
				org.apache.http.params.HttpConnectionParams.setSoTimeout(
						httpParameters, timeoutSocket);

				org.apache.http.client.HttpClient httpclient = new org.apache.http.impl.client.DefaultHttpClient(
						httpParameters);
				org.apache.http.client.methods.HttpPost request = new org.apache.http.client.methods.HttpPost(
						url);

				// The fields are sent in the order they are added. mc and usn go out under the
				// names mediaCode and usn.
				List<org.apache.http.NameValuePair> nameValuePairs = new ArrayList<org.apache.http.NameValuePair>();
				nameValuePairs
						.add(new org.apache.http.message.BasicNameValuePair(
								"campaignKey", campaignKey));
				nameValuePairs
						.add(new org.apache.http.message.BasicNameValuePair(
								"mediaCode", mc));
				nameValuePairs
						.add(new org.apache.http.message.BasicNameValuePair(
								"usn", usn));
				nameValuePairs
						.add(new org.apache.http.message.BasicNameValuePair(
								"message", message));
				nameValuePairs
						.add(new org.apache.http.message.BasicNameValuePair(
								"email", email));
				nameValuePairs
						.add(new org.apache.http.message.BasicNameValuePair(
								"seqNo", seqNo));
				nameValuePairs
						.add(new org.apache.http.message.BasicNameValuePair(
								"log", log));

				// UTF-8 form encoding percent-encodes non-ASCII text and turns spaces into "+", so
				// a message like "hi there" is sent as hi+there.
				request.setEntity(new org.apache.http.client.entity.UrlEncodedFormEntity(
						nameValuePairs, org.apache.http.protocol.HTTP.UTF_8));
				org.apache.http.HttpResponse response = httpclient
						.execute(request);
				org.apache.http.HttpEntity responseEntity = response
						.getEntity();
				if (responseEntity != null) {
					result = org.apache.http.util.EntityUtils
							.toString(responseEntity);
				}
			} catch (Exception e) {
				// A network or protocol failure closes the dialog from the worker thread and hands
				// null to onPostExecute.
				dismissProgress();
				e.printStackTrace();
				return null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(String response) {
			super.onPostExecute(response);
			// A null reply shows the error toast; the dismissProgress call after it has nothing
			// left to close if doInBackground already cleared the dialog.
			if (response == null) {
				Toast.makeText(context, strings.error_default,
						Toast.LENGTH_LONG).show();
				dismissProgress();
			} else {
				// The reply must equal "add success" exactly; a trailing newline or a different
				// letter case falls to the error branch.
				if (response.equals("add success")) {
					Toast.makeText(context, strings.send_success,
							Toast.LENGTH_LONG).show();
					dismissProgress();
					// Finishing after success ends this activity, and the stored seqNo goes with
					// it.
					finish();
				} else {
					// Any other reply leaves the form and its text in place, so the user can press
					// send again with the same seqNo.
					dismissProgress();
					Toast.makeText(context, strings.error_default,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Does nothing when no dialog is set, so repeated calls from both tasks, including the one on
	 * the worker thread, close the dialog at most once.
	 */
	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Clearing the field makes the next send create a new dialog rather than show the
			// dismissed one again.
			progressDialog = null;
		}
	}
}
