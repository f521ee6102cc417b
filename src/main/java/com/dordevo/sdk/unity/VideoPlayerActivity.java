/*
 * Full-screen video player that Unity opens through the static play methods, configured by public
 * static fields set on the Unity side. onCreate inflates the layout by resource name, shows a
 * loading spinner, arms a time-out and wires the listeners. Once the video is prepared, it starts
 * playback and a background thread that refreshes the time label and seek bar, and it schedules
 * the controls to auto-hide. Taps toggle the controls. Close, error, time-out and the icon buttons
 * end the activity, and most of these paths report to the Unity object named by gameObjectName
 * through UnitySendMessage.
 */
package com.dordevo.sdk.unity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.unity3d.player.UnityPlayer;

public class VideoPlayerActivity extends Activity {

	DisplayMetrics dm;
	VideoView videoView;
	SurfaceView sur_View;
	Bitmap viewIcon;
	Bitmap likeIcon;
	Bitmap likeActIcon;
	ImageView imageLike;
	ImageView imageLikeAct;
	ImageView imageView;
	TextView text;
	FrameLayout fl;

	/**
	 * The controls start visible. HideUI and ShowUI keep this in step, and the tap toggle,
	 * auto-hide and completion handlers read it.
	 */
	boolean uiShown = true;

	/**
	 * Static, so the prepared, error and time-out paths dismiss whichever dialog the latest
	 * onCreate created.
	 */
	private static ProgressDialog progressDialog;
	private static String videoUrl;

	ImageButton closeButton;
	ImageButton playButton;
	ImageButton pauseButton;
	ImageButton likeButton;

	/**
	 * The public statics below configure the player. They are read when the activity is created or
	 * when its buttons are tapped, so Unity sets them before calling play.
	 */
	public static String closeText = "close";
	public static String loadingTitle = "";
	public static String loadingText = "Loading...";

	/**
	 * The like button changes like and likeCount in place, so the new values outlive the activity.
	 */
	public static boolean like;
	public static int playbackCount;
	public static int likeCount;
	public static String userIconPath = "";
	public static String appIconPath = "";
	public static String faceBookText = "";
	public static String faceBookUrl = "https://vendor.example/";
	public static String tweetUrl = "";
	public static String tweetText = "tweet";
	public static String appName = "";
	public static String gameObjectName;
	public static String timeOutText = "Time out";
	public static int timeoutMillSec = 15000;
	public static boolean userButtonEnable = false;
	
	
	/**
	 * When non-null, the share buttons pass this array instead of the single Facebook or Twitter
	 * URL.
	 */
	static String [] shareUrls;

	LinearLayout playerUI;
	TextView textLikeCount;
	TextView textTimeLeft;
	TextView textTimeRight;
	SeekBar seekBar;

	Bitmap bmpIconHeart;
	Bitmap bmpIconHeartAct;

	/**
	 * Polled by the refresh thread on each pass. Clearing it ends the loop.
	 */
	boolean update;
	
	boolean prepared;
	/**
	 * Set by the pause button and cleared by play. It stops the buffering listener from restarting
	 * a video the user paused.
	 */
	boolean paused;
	/**
	 * Created on the main thread in onCreate. It carries both the time-out runnable and the
	 * auto-hide runnables.
	 */
	Handler delayHideUiHandler;
	
	ImageButton playLargeButton;
	
	/**
	 * The like state at open, compared on close to decide whether to send OnLikeStateChanged.
	 */
	boolean initLike;

	/**
	 * Stores the URL in a static that onCreate reads, and clears shareUrls so a list from an
	 * earlier call is not reused. startActivity is posted to the Unity activity's UI thread.
	 */
	public static void play(final String url) {
		videoUrl = url;
		shareUrls = null;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				Intent videoPlayerIntent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), VideoPlayerActivity.class);
				UnityPlayer.currentActivity.startActivity(videoPlayerIntent);
			}
		});
	}
	
	/**
	 * Same as the single-URL overload, but keeps the given share URLs for the share buttons.
	 */
	public static void play(final String url, String [] _shareUrls) {
		videoUrl = url;
		shareUrls = _shareUrls;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				Intent videoPlayerIntent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), VideoPlayerActivity.class);
				UnityPlayer.currentActivity.startActivity(videoPlayerIntent);
			}
		});
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void onCreate(final Bundle b) {
		super.onCreate(b);
		initLike = like;
		final LayoutInflater inflater = getLayoutInflater();
		final Resources resources = getResources();
		final String pkgName = getPackageName();
		
		// Views and layouts are looked up by name in the host package, so the layout must contain
		// each of these names.
		int id = resources.getIdentifier("aui_videoplayer", "layout", pkgName);
		final View view = inflater.inflate(id, null /* Parent view */);
		final FrameLayout.LayoutParams param =
			new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT
			);
		addContentView(view, param);
		
		// The spinner stays up until the video is prepared, fails or times out.
		progressDialog = new ProgressDialog(this, DialogManager.dialogTheme);
		progressDialog.setTitle(loadingTitle);
		progressDialog.setMessage(loadingText);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();

		closeButton = (ImageButton)findViewById(resources.getIdentifier("closeButton", "id", pkgName));
	    closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// Stops the refresh thread before the activity finishes.
				update = false;
				if (initLike != like) {
					UnityPlayer.UnitySendMessage(gameObjectName, "OnLikeStateChanged", "");
				}
				UnityPlayer.UnitySendMessage(gameObjectName, "OnFinish", "");
				finish();
			}
	    });


		Context context = getApplicationContext();
		Resources res = context.getResources();

		TextView textViewAppName = (TextView)findViewById(resources.getIdentifier("textViewAppName", "id", pkgName));
		textViewAppName.setText(appName);

		ImageButton appButton = (ImageButton)findViewById(resources.getIdentifier("ImageButtonAppIcon", "id", pkgName));
		// A null or empty path hides both the app name and the app button.
		if (appIconPath != null && appIconPath.length() != 0) {
			appButton.setVisibility(View.VISIBLE);

			Bitmap appIcon = BitmapFactory.decodeFile(appIconPath);
			// The corner radius is a tenth of the height. For example, a 120 px icon gets 12 px
			// corners. A file that can't be decoded leaves the layout's icon.
			if (appIcon != null) {
				appIcon = ImageHelper.getRoundedCornerBitmap(appIcon, appIcon.getHeight() / 10);
				appButton.setImageBitmap(appIcon);
			}

			appButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					UnityPlayer.UnitySendMessage(gameObjectName, "OnTapAppButton", "");
					finish();
				}
			});
		}
		else {
			textViewAppName.setVisibility(View.GONE);
			appButton.setVisibility(View.GONE);
		}

		Bitmap userIcon;
		if (userIconPath != null && userIconPath.length() != 0) {
			userIcon = BitmapFactory.decodeFile(userIconPath);
			// As with the app icon, a file that can't be decoded leaves the layout's icon.
			if (userIcon != null)
				userIcon = ImageHelper.getCircledBitmap(userIcon);
			ImageButton userButton = (ImageButton)findViewById(resources.getIdentifier("ImageButtonUser", "id", pkgName));
			if (userIcon != null)
				userButton.setImageBitmap(userIcon);
			
			if (userButtonEnable) {
				userButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(final View v) {
						UnityPlayer.UnitySendMessage(gameObjectName, "OnTapUserButton", "");
						finish();
					}
				});
			}
		}

		textLikeCount = (TextView)findViewById(resources.getIdentifier("textViewLikeCount", "id", pkgName));
		textLikeCount.setText("" + likeCount);
		TextView textPlaybackCount = (TextView)findViewById(resources.getIdentifier("TextViewPlaybackCount", "id", pkgName));
		textPlaybackCount.setText("" + playbackCount);


		textTimeRight = (TextView)findViewById(resources.getIdentifier("TextViewTimeRight", "id", pkgName));
		textTimeLeft = (TextView)findViewById(resources.getIdentifier("TextViewTimeLeft", "id", pkgName));

		videoView = (VideoView)findViewById(resources.getIdentifier("videoView1", "id", pkgName));
		videoView.setVideoURI(Uri.parse(videoUrl));
		delayHideUiHandler = new Handler();
		prepared = false;
		// Give up with a message if the video is not prepared in time
		delayHideUiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// prepared is read when the time-out fires, so a video prepared earlier makes this
				// a no-op.
				if (!prepared) {
					progressDialog.dismiss();
					DialogManager.ShowSubmitDialog(timeOutText);
					finish();
				}
			}
		}, timeoutMillSec);
		// Runs later on the main thread, after onCreate has returned. That is why it can use
		// seekBar, playButton and playLargeButton, which are looked up further down.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(final MediaPlayer mp) {
				prepared = true;
				progressDialog.dismiss();
				videoView.start();
				DelayHideUI();

				mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
					public void onBufferingUpdate(final MediaPlayer mp, final int percent) {
						// At 100 percent buffered, playback is started again unless the user
						// paused.
						switch (percent) {
						case 100:
							if (!paused)
								videoView.start();
							syncPlayButton();
							break;
						}
					}
				});

				int duration = mp.getDuration();
				// Splits milliseconds into minutes and zero-padded seconds. For example, 125000 ms
				// gives m = 2 and s = 5, shown as "2:05".
				int m=duration / 1000 / 60;
				int s=duration / 1000 % 60;
				String time = String.format("%d", m) + ":" + String.format("%02d", s);
				textTimeRight.setText(time);

				// The seek bar works in milliseconds, so a progress value can go straight to
				// seekTo.
				seekBar.setMax(duration);
				seekBar.setProgress(mp.getCurrentPosition());

				syncPlayButton();
				// The refresh thread starts only once a duration and position exist.
				StartUpdateThread();
			}
		});


		topVideoUI = (FrameLayout)findViewById(resources.getIdentifier("TopVideoUI", "id", pkgName));
		bottomVideoUI = (FrameLayout)findViewById(resources.getIdentifier("BottomVideoUI", "id", pkgName));
		playerUI = (LinearLayout)findViewById(resources.getIdentifier("PlayerViewUI", "id", pkgName));

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(final MediaPlayer mp) {
				// On completion the play button and controls come back, so the user can replay.
				playButton.setVisibility(View.VISIBLE);
				pauseButton.setVisibility(View.INVISIBLE);
				if (!uiShown)
					ShowUI();
				syncPlayButton();
			}
		});

		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(final MediaPlayer mp, final int what, final int extra) {
				progressDialog.dismiss();
				UnityPlayer.UnitySendMessage(gameObjectName, "OnFinish", "");
				finish();
				// Handled, so the video view shows no error dialog of its own.
				return true;
			}
		});

		View viewTap = findViewById(resources.getIdentifier("ViewTap", "id", pkgName));
		viewTap.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				// Each touch flips the controls. Showing them first drops every pending runnable
				// on the handler, so a queued hide cannot fire right after.
				uiShown = !uiShown;
				if (uiShown) {
					delayHideUiHandler.removeCallbacksAndMessages(null);
					ShowUI();
				}
				else {
					HideUI();
				}

				// Returning false leaves the touch unconsumed.
				return false;
			}
		});

		ImageButton facebookButton = (ImageButton)findViewById(resources.getIdentifier("ImageButtonFacebook", "id", pkgName));
		facebookButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// A share list from play takes precedence over the configured single URL.
				if (shareUrls != null)
					SocialShare.ShareFacebook(faceBookText, shareUrls);
				else
					SocialShare.ShareFacebook(faceBookText, faceBookUrl);
			}
		});

		ImageButton twitterButton = (ImageButton)findViewById(resources.getIdentifier("ImageButtonTwitter", "id", pkgName));
		twitterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				if (shareUrls != null)
					SocialShare.ShareTwitter(tweetText, shareUrls);
				else
					SocialShare.ShareTwitter(tweetText, tweetUrl);
			}
		});

		likeButton = (ImageButton)findViewById(resources.getIdentifier("ImageButtonLike", "id", pkgName));

		// getIdentifier returns 0 for a missing drawable. The bitmap then stays null and
		// SetLikeButton leaves the layout's image.
		int icon_heart_id = res.getIdentifier("icon_heart", "drawable", getPackageName());
		int icon_heart_act_id = res.getIdentifier("icon_heart_act", "drawable", getPackageName());
		if (icon_heart_id != 0)
			bmpIconHeart = BitmapFactory.decodeResource(getResources(), icon_heart_id);
		if (icon_heart_act_id != 0)
			bmpIconHeartAct = BitmapFactory.decodeResource(getResources(), icon_heart_act_id);

		SetLikeButton();

		likeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// Each tap flips the like state. The count rises on like and falls on unlike,
				// never below zero. For example, unliking at 0 stays at 0.
				like = !like;
				if (like) {
					++likeCount;
				}
				else {
					--likeCount;
					if (likeCount < 0)
						likeCount = 0;
				}
				textLikeCount.setText("" + likeCount);
				SetLikeButton();
			}
		});


		seekBar = (SeekBar)findViewById(resources.getIdentifier("seekBar", "id", pkgName));
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
			}
			public void onStartTrackingTouch(final SeekBar seekBar) {
			}
			public void onStopTrackingTouch(final SeekBar seekBar) {
				// Seeks only when the finger lifts, not on every drag step.
				videoView.seekTo(seekBar.getProgress());
				syncPlayButton();
			}
		});


		playButton = (ImageButton)findViewById(resources.getIdentifier("imageButtonPlay", "id", pkgName));
		View.OnClickListener playOnClick = new View.OnClickListener() {
			public void onClick(final View v) {
				// At or past the end, it rewinds to 0 so start replays from the beginning.
				if (videoView.getCurrentPosition() >= videoView.getDuration())
					videoView.seekTo(0);
				paused = false;
				videoView.start();
				syncPlayButton();
				DelayHideUI();
			}
		};
		playButton.setOnClickListener(playOnClick);

		pauseButton = (ImageButton)findViewById(resources.getIdentifier("imageButtonPause", "id", pkgName));
		pauseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				paused = true;
				videoView.pause();
				syncPlayButton();
			}
		});

		playLargeButton = (ImageButton)findViewById(resources.getIdentifier("ImageButtonPlayLarge", "id", pkgName));
		// The large play button shares the same replay, start and auto-hide behaviour.
		playLargeButton.setOnClickListener(playOnClick);
	}
	
	/**
	 * Hides the controls after 3000 ms. uiShown is checked when the runnable fires, so controls
	 * already hidden by a tap are left alone.
	 */
	void DelayHideUI() {
		delayHideUiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (uiShown)
					HideUI();
			}
		}, 3000);
	}
	
	void syncPlayButton() {
		// Shows play or pause to match the player's actual state, and fades the large play button
		// in or out only when its shown state has to change.
		if (!videoView.isPlaying()) {
			playButton.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.INVISIBLE);
			if (!playLargeButton.isShown()) {
				playLargeButton.setVisibility(View.VISIBLE);
				// Clearing the listener keeps an earlier fade-out's end callback from setting the
				// button invisible after this fade-in.
				playLargeButton.animate()
				.setDuration(300)
				.alpha(1.0f)
				.setListener(null);
			}
		}
		else {
			playButton.setVisibility(View.INVISIBLE);
			pauseButton.setVisibility(View.VISIBLE);
			if (playLargeButton.isShown()) {
				// The button is set invisible only when the fade ends, so it stays visible during
				// the fade.
				playLargeButton.animate()
				.setDuration(300)
				.alpha(0.0f)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(final Animator animation) {
					  playLargeButton.setVisibility(View.INVISIBLE);
					}
				});
			}
		}
	}

	/**
	 * The refresh runs on a plain thread that sleeps between passes, while every view update
	 * happens on the main thread.
	 */
	void StartUpdateThread() {
		update = true;
		// Refreshes the elapsed time and seek bar about 30 times a second
		new Thread(new Runnable() {
			// A field initializer runs when the Runnable is constructed, which happens on the
			// calling main thread, so this handler posts to the main looper.
			final Handler uiHandler = new Handler();

			@Override
			public void run() {
				while (update) {
					try {
						// Views may be touched only on the main thread, so each pass posts its
						// update there instead of setting them directly.
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								int msec=videoView.getCurrentPosition();
								int m=msec / 1000 / 60;
								int s=msec / 1000 % 60;
								String time = String.format("%d", m) + ":" + String.format("%02d", s);
								textTimeLeft.setText(time);
								seekBar.setProgress(msec);
							}
						});
						Thread.sleep(33L);
					} catch (final InterruptedException e) {
						// An interrupted sleep is only logged. The loop keeps running while update
						// is true.
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	void StopUpdateThread() {
		update = false;
	}

	@Override
	protected void onDestroy() {
		// However the player closes, the refresh thread stops with it, and a pending time-out or
		// auto-hide is dropped.
		StopUpdateThread();
		delayHideUiHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * Picks the filled or empty heart to match like. A null bitmap leaves the current image.
	 */
	void SetLikeButton() {
    	if (like) {
    		if (bmpIconHeartAct != null)
    			likeButton.setImageBitmap(bmpIconHeartAct);
    	}
    	else {
    		if (bmpIconHeart != null)
    			likeButton.setImageBitmap(bmpIconHeart);
    	}
	}

	FrameLayout topVideoUI;
	FrameLayout bottomVideoUI;

	/**
	 * Each panel is reset to visible at full alpha and then faded out. Its end listener sets it
	 * GONE so it no longer takes touches or space.
	 */
	void HideUI() {
		topVideoUI.setVisibility(View.VISIBLE);
		topVideoUI.setAlpha(1.0f);
		topVideoUI.animate()
		.setDuration(300)
		.alpha(0.0f)
		.setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(final Animator animation) {
				topVideoUI.setVisibility(View.GONE);
			}
		});

		bottomVideoUI.setVisibility(View.VISIBLE);
		bottomVideoUI.setAlpha(1.0f);
		bottomVideoUI.animate()
		.setDuration(300)
		.alpha(0.0f)
		.setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(final Animator animation) {
				bottomVideoUI.setVisibility(View.GONE);
			}
		});

		playerUI.setVisibility(View.VISIBLE);
		playerUI.setAlpha(1.0f);
		playerUI.animate()
		.setDuration(300)
		.alpha(0.0f)
		.setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(final Animator animation) {
				playerUI.setVisibility(View.GONE);
			}
		});

		// The large play button is faded only if it is on screen, and it ends INVISIBLE rather
		// than GONE.
		if (playLargeButton.isShown()) {
			playLargeButton.animate()
			.setDuration(300)
			.alpha(0.0f)
			.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(final Animator animation) {
				  playLargeButton.setVisibility(View.INVISIBLE);
				}
			});			
		}

		// Set at once rather than when the fades end, so a tap during the fade sees the controls
		// as hidden.
		uiShown = false;
	}

	/**
	 * Each panel starts at alpha 0 and fades in. The null listeners drop the GONE-setting
	 * callbacks left by HideUI, which would otherwise hide a panel as this fade ends.
	 */
	void ShowUI() {
		topVideoUI.setVisibility(View.VISIBLE);
		topVideoUI.setAlpha(0.0f);
		topVideoUI.animate()
		.setDuration(300)
		.alpha(1.0f)
		.setListener(null);

		bottomVideoUI.setVisibility(View.VISIBLE);
		bottomVideoUI.setAlpha(0.0f);
		bottomVideoUI.animate()
		.setDuration(300)
		.alpha(1.0f)
		.setListener(null);

		playerUI.setVisibility(View.VISIBLE);
		playerUI.setAlpha(0.0f);
		playerUI.animate()
		.setDuration(300)
		.alpha(1.0f)
		.setListener(null);

		uiShown = true;
		// The large play button comes back only while the video is stopped. During playback it
		// stays invisible.
		if (videoView.isPlaying()) {
			playLargeButton.setVisibility(View.INVISIBLE);
		}
		else {
			playLargeButton.setVisibility(View.VISIBLE);
			playLargeButton.setAlpha(0.0f);
			playLargeButton.animate()
			.setDuration(300)
			.alpha(1.0f)
			.setListener(null);
		}
	}
}
