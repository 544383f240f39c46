/*
 * Builds a full-screen splash view inside a given parent. The constructor reads the orientation
 * and two feature switches from manifest meta-data, then initView() picks the background drawable
 * and adds an optional logo and a bottom text frame. show() attaches the view and records the
 * time, and hide() removes it no earlier than about three seconds after show(). The inner frame
 * adds the health advice text and, when publication info is enabled, reads a properties asset on a
 * background HandlerThread and posts the values to the constructing thread, which builds up to
 * four more text lines. The landscape flag, the two switches and the text sizes must be set before
 * the inner frame is built, because it reads them.
 */
package com.fenvabex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvabex.channels.Channels;
import com.fenvabex.utils.ConvertUtils;
import com.fenvabex.utils.MetaDataUtils;
import com.fenvabex.utils.ResourcesUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * logo页面核心功能，整体原理
 * 1、根据横竖屏和渠道号，判断需要展示的图片资源
 * 2、将资源图片显示在一个FrameLayout中
 * 3、展示Logo文件
 * 4、展示游戏出版信息
 */
@SuppressLint("ViewConstructor")
public class CopyrightView extends FrameLayout {

	/**
	 * Separator placed between two entries on the same line, only when both are present.
	 */
	private static final String SEP_CODE = " ";

	/**
	 * Two lines of health advice, shown only when enable_health_advice is true.
	 */
	private static final String STR_HEALTH = "抵制不良游戏 拒绝盗版游戏 注意自我保护 谨防受骗上当\n"
			+ "适度游戏益脑 沉迷游戏伤身 合理安排时间 享受健康生活";

	private boolean enableHealthAdvice;
	private boolean enablePublicationInfo;
	private boolean landscape;

	private float codeTxtSize;
	private float healthTxtSize;

	private ViewGroup mRootViewGroup;
	/**
	 * Time of the last show(); hide() measures the elapsed display time from it.
	 */
	private long showTime;

	public CopyrightView(Context context, ViewGroup mRootViewGroup) {
		super(context);

		this.mRootViewGroup = mRootViewGroup;
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);

			String orientation = appInfo.metaData.getString("game_orientation");
			// Missing keys leave the switches false, and a missing orientation counts as portrait.
			enableHealthAdvice = appInfo.metaData.getBoolean("enable_health_advice");
			enablePublicationInfo = appInfo.metaData.getBoolean("enable_publication_info");
			landscape = "landscape".equals(orientation) || "sensorLandscape".equals(orientation);
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, every flag stays false, so the view is portrait with no
			// health advice and no publication info.
			e.printStackTrace();
		}

		setTag("logo_view");
		// Runs last because it reads landscape, and the inner frame it builds reads both switches.
		initView();
	}

	public void show() {
		mRootViewGroup.addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		showTime = System.currentTimeMillis();
	}

	public void hide() {
		// Not attached, because it was never shown or was already removed, so there is nothing to
		// remove.
		if (mRootViewGroup.indexOfChild(this) == -1) {
			return;
		}
		
		long time = System.currentTimeMillis() - showTime;
		// Example: hide() 1000 ms after show() posts the removal 2000 ms later, for about 3000 ms
		// on screen in total; at 2900 ms elapsed the view is removed at once.
		if (time < 2800L) {
			postDelayed(() -> mRootViewGroup.removeView(CopyrightView.this), 3000L - time);
		} else {
			mRootViewGroup.removeView(CopyrightView.this);
		}
	}

	private void initView() {

		// Lookup order: first "splash_land" or "splash_port"; if that drawable is absent, a
		// channel suffix is added, e.g. "splash_port_cn" for a non-foreign channel or
		// "splash_land_en" for a foreign one.
		String orientation = landscape ? "land" : "port";
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("splash").append("_").append(orientation);

		boolean hasRes = ResourcesUtils.findIdByResName(stringBuilder.toString(), "drawable") != 0;
		if (!hasRes) {
			String channel = MetaDataUtils.getStringValue("FENVABEX_CHANNEL");
			stringBuilder.append("_").append(Channels.isForeignChannel(channel) ? "en" : "cn");
		}

		int bg = ResourcesUtils.findIdByResName(stringBuilder.toString(), "drawable");
		if (bg == 0) {
			// With neither name present the constructor fails with this exception.
			throw new RuntimeException("Splash resources is not found.");
		}
		// Sizes in sp, read later by the inner frame for the publication lines and the health
		// text.
		codeTxtSize = landscape ? 11 : 9;
		healthTxtSize = landscape ? 14 : 12;

		setBackgroundResource(bg);

		// begin add logo
		int id = ResourcesUtils.findIdByResName("splash_log", "drawable");
		if (id != 0) {
			// 190 dp wide with wrapped height; these params belong to the wrapping LinearLayout,
			// so the gravity places the logo within it.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ConvertUtils.dip2px(190), LinearLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
			ImageView logo = new ImageView(getContext());
			logo.setImageResource(id);
			logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
			logo.setLayoutParams(params);

			LinearLayout linearLayout = new LinearLayout(getContext());
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			linearLayout.addView(logo);

			addView(linearLayout);
		}
		// end add logo

		// 添加底部 下部分内容所在布局
		HealthGameAdviceFrame healthFrame = new HealthGameAdviceFrame(getContext());
		// Added after the logo, so it is drawn above the logo where the two overlap.
		addView(healthFrame);
	}

	/**
	 * 底部的健康游戏 和 出版物 两部分
	 */
	private class HealthGameAdviceFrame extends LinearLayout {

		/**
		 * Opaque black by default, replaced by health_advice_text_color when the app defines that
		 * color.
		 */
		private int colorInt = 0xff000000;

		/**
		 * The worker thread and both handlers are created only when publication info is enabled;
		 * otherwise they stay null, which onDetachedFromWindow() checks.
		 */
		private HandlerThread workThread;
		private Handler workHandler;
		private Handler mainHandler;

		public HealthGameAdviceFrame(Context context) {
			super(context);

			setOrientation(LinearLayout.VERTICAL);

			// 没配置就不显示！
			if (!enableHealthAdvice) {
				// Returns before any layout params are set, so the frame stays empty with default
				// params.
				return;
			}

			int colorId = getResources().getIdentifier("health_advice_text_color", "color", getContext().getPackageName());
			if (colorId != 0) {
				colorInt = getResources().getColor(colorId);
			}

			// 添加 “健康游戏” 文本部分
			TextView healthTV = new TextView(context);
			healthTV.setGravity(Gravity.CENTER);
			healthTV.setTextColor(colorInt);
			healthTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, healthTxtSize);
			healthTV.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			healthTV.setText(STR_HEALTH);

			LinearLayout.LayoutParams healthLP = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			healthLP.setMargins(0, 0, 0, 10);
			healthTV.setLayoutParams(healthLP);

			addView(healthTV);

			// 此次布局类型不用改，因为这里是显示下部的布局
			FrameLayout.LayoutParams rootFrameLayout = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			rootFrameLayout.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;

			setLayoutParams(rootFrameLayout);

			// 边框距离
			setPadding(30, 0, 30, 10);

			// 出版物开关未打开，则不必显示
			if (!enablePublicationInfo) {
				return;
			}

			// 在子线程加载数据
			workThread = new HandlerThread("CopyrightView-work");
			workThread.start();

			workHandler = new Handler(workThread.getLooper());
			// Bound to the looper of the thread running this constructor, which is where
			// showCodeView() later runs.
			mainHandler = new Handler();

			// setData() runs on the worker thread, so the asset is read off the constructing
			// thread.
			workHandler.post(this::setData);
		}

		private void setData() {
			InputStreamReader inputStreamReader = null;
			try {
				// The asset is read as UTF-8 so the Chinese keys match; a missing asset throws
				// IOException, which is printed, and no publication lines are added.
				InputStream inputStream = getContext().getAssets().open("app_copyright.properties");
				inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
				Properties p = new Properties();
				p.load(inputStreamReader);
				// A missing key gives null, which showCodeView() treats as empty.
				String appNumber = p.getProperty("批准文号");
				String publishNumber = p.getProperty("出版物号");
				String creator = p.getProperty("游戏著作权人");
				String publisher = p.getProperty("出版服务单位");
				String onlineCode = p.getProperty("文网文编号");
				String culturalCode = p.getProperty("文化部备案编号");
				String softwareCode = p.getProperty("软著号");

				// Views are changed only on mainHandler's thread; the argument order fixes the
				// indices 0 to 6 used in showCodeView().
				mainHandler.post(() -> {
					showCodeView(appNumber, publishNumber, creator, publisher, onlineCode,
							culturalCode, softwareCode);
				});

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (inputStreamReader != null) {
					try {
						inputStreamReader.close();
					} catch (IOException ignored) {
						// 关闭失败时忽略
					}
				}
			}
		}

		/**
		 * 将出版物信息添加到下部的布局中
		 * 
		 * @param codeInfo 批准文号、出版物号、游戏著作权人、出版服务单位、文网文编号、文化部备案编号、软著号
		 */
		private void showCodeView(String... codeInfo) {

			StringBuilder softwareBuilder = new StringBuilder();
			if (!TextUtils.isEmpty(codeInfo[6])) {
				softwareBuilder.append("软著号").append("：").append(codeInfo[6]);
			}

			StringBuilder codeBuilder = new StringBuilder();

			if (!TextUtils.isEmpty(codeInfo[0])) {
				codeBuilder.append("批准文号").append("：").append(codeInfo[0]);
			}

			if (!TextUtils.isEmpty(codeInfo[1])) {
				if (codeBuilder.length() > 0) {
					codeBuilder.append(SEP_CODE);
				}

				codeBuilder.append("出版物号").append("：").append(codeInfo[1]);
			}

			StringBuilder companyBuilder = new StringBuilder();
			if (!TextUtils.isEmpty(codeInfo[2])) {
				companyBuilder.append("游戏著作权人").append("：").append(codeInfo[2]);
			}

			if (!TextUtils.isEmpty(codeInfo[3])) {
				if (companyBuilder.length() > 0) {
					companyBuilder.append(SEP_CODE);
				}

				companyBuilder.append("出版服务单位").append("：").append(codeInfo[3]);
			}

			StringBuilder basicBuilder = new StringBuilder();
			if (!TextUtils.isEmpty(codeInfo[4])) {
				basicBuilder.append("文网文编号").append("：").append(codeInfo[4]);
			}

			if (!TextUtils.isEmpty(codeInfo[5])) {
				if (basicBuilder.length() > 0) {
					basicBuilder.append(SEP_CODE);
				}

				basicBuilder.append("文化部备案编号").append("：").append(codeInfo[5]);
			}

			String softText = softwareBuilder.toString();
			TextView softTV = new TextView(getContext());
			softTV.setGravity(Gravity.CENTER);
			softTV.setTextColor(colorInt);
			softTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, codeTxtSize);
			softTV.setTypeface(null, Typeface.BOLD);
			softTV.setText(softText);
			// Empty lines are set GONE so they take no space in the vertical layout.
			if (TextUtils.isEmpty(softText)) {
				softTV.setVisibility(View.GONE);
			}

			String codeText = codeBuilder.toString();
			TextView codeTV = new TextView(getContext());
			codeTV.setGravity(Gravity.CENTER);
			codeTV.setTextColor(colorInt);
			codeTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, codeTxtSize);
			codeTV.setTypeface(null, Typeface.BOLD);
			codeTV.setText(codeText);
			if (TextUtils.isEmpty(codeText)) {
				codeTV.setVisibility(View.GONE);
			}

			String companyText = companyBuilder.toString();
			TextView companyTV = new TextView(getContext());
			companyTV.setGravity(Gravity.CENTER);
			companyTV.setTextColor(colorInt);
			companyTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, codeTxtSize);
			companyTV.setTypeface(null, Typeface.BOLD);
			companyTV.setText(companyText);
			if (TextUtils.isEmpty(companyText)) {
				companyTV.setVisibility(View.GONE);
			}

			String basicText = basicBuilder.toString();
			TextView basicTV = new TextView(getContext());
			basicTV.setGravity(Gravity.CENTER);
			basicTV.setTextColor(colorInt);
			basicTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, codeTxtSize);
			basicTV.setTypeface(null, Typeface.BOLD);
			basicTV.setText(basicText);
			if (TextUtils.isEmpty(basicText)) {
				basicTV.setVisibility(View.GONE);
			}

			// One params object is shared by all four views.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			softTV.setLayoutParams(params);
			codeTV.setLayoutParams(params);
			companyTV.setLayoutParams(params);
			basicTV.setLayoutParams(params);

			// Added top to bottom below the health advice text, in this fixed order.
			addView(softTV);
			addView(codeTV);
			addView(companyTV);
			addView(basicTV);
		}

		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			// Stops the worker looper and drops any pending worker callbacks once the frame leaves
			// the window.
			if (workThread != null) {
				workThread.quit();
			}

			if (workHandler != null) {
				workHandler.removeCallbacksAndMessages(null);
			}
		}
	}

}
