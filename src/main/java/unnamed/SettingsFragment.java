/*
 * Builds one page of a multi-page settings screen inside a navigation dialog, picking the layout
 * and bindings from the integer page type given to the constructor: 0 is the main list, 1 video
 * quality, 2 logging levels, 3 about, 4 sharing privacy and 5 network. The main page pushes new
 * instances of this class for the sub-pages onto the parent NavigationFragment, and each
 * sub-page's back button pops itself. Switch and checkbox listeners write straight through to
 * preferences and singleton controllers. Choice dialogs report back through listener classes that
 * read the inherited selected index into the same arrays used to build the options. Only the main
 * page registers for NotificationCenter events, which refresh the storage text, a speed-test
 * button and the feedback button; feedback is collected through a chain of dialogs and sent as a
 * JSON ticket by a background AsyncTask.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.util.NotificationCenter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaShareParticipant;
import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.RealPlayerCloud.R;
import com.altarel.widget.FadingProgressBar;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kotlin.Unit;

/**
 * The ValidFragment lint warning is suppressed because the only constructor takes the page type as
 * an argument.
 */
@SuppressLint("ValidFragment")
public class SettingsFragment extends BaseDialog implements View.OnClickListener, View.OnKeyListener, Observer {

	private View pageView;
	/**
	 * Chooses the layout in createContentView; any value outside 0 to 5 inflates nothing and
	 * leaves pageView null.
	 */
	private int pageType = 0;
	private ImageButton menuButton;
	private Button backButton;
	private LayoutInflater inflater;
	Context context;
	/**
	 * Both flags are read once from AppConfig when the instance is created; bindSettingsViews may
	 * widen cloudMode further.
	 */
	private boolean debugMode = AppConfig.debugMode;
	private boolean cloudMode = AppConfig.demoMode;

	//video quality
	private Button videoQualityButton;
	//mixpanel account
	private RelativeLayout mixpanelAccountRow;
	private TextView mixpanelAccountTip;
	private Button mixpanelAccountButton;
	//video quality
	private View uploadQualityRow;
	private TextView uploadQualityText;
	private View realoneQualityRow;
	private TextView realoneQualityText;
	private View pcQualityRow;
	private TextView pcQualityText;

	//sharing
	private View clearRecentButton;
	private ViewGroup participantsFrame;
	/**
	 * Created empty by bindPrivacyViews each time the privacy page is bound.
	 */
	HashSet<String> selectedParticipantIds;

	//logging
	private View loggingRow;

	//cloud environment
	private View cloudEnvironmentRow;
	private Button cloudEnvironmentButton;
	private TextView cloudEnvironmentTip;
	
	//web video environment
	private View webVideoEnvironmentRow;
	private Button webVideoEnvironmentButton;
	private TextView webVideoEnvironmentTip;

	private View firstRunRow;
	private Switch firstRunSwitch;
	
	private View debugCloudSyncRow;
	private Switch cloudSyncMessagesSwitch;
	
	private View debugSignoutErrorsRow;
	private Switch signoutErrorsSwitch;
	
	// Debug option to prefer Helix playback.
	private View debugPreferHelixRow;
	private Switch preferHelixSwitch;

	private View multirateRow;
	private Switch multirateSwitch;
	
	//CHROMECAST Receiver
	private View receiverRow;
	private TextView receiverTipText;
	private Button receiverButton;
	private Button chromecastSpeedButton;
	
	private Button aboutButton;

	//feedback
	Button sendFeedbackButton;
	
	/**
	 * Max-bitrate choices for MediaDevice type 8. Their order sets the dialog order and the index
	 * that ChoiceDialogListener reads back.
	 */
	int[] realoneBitrates = new int[] {800, 2300, 4900};
	/**
	 * Choices for type 4. The trailing -1 is titled highest, and indexForValue lands on it for any
	 * stored value above 2500 or below zero.
	 */
	int[] pcBitrates = new int[] {900, 1500, 2500, -1};
	/**
	 * Upload profiles held as MuxerFactory ordinals. HD720 has a title in getUploadProfileTitle
	 * but is not offered here, so a stored HD720 profile gets index -1 from
	 * findUploadProfileIndex.
	 */
	int[] uploadProfiles = new int[] {
			MuxerFactory.STANDARD.ordinal(), MuxerFactory.ENHANCED.ordinal(), MuxerFactory.NOCOMPRESS.ordinal()};

	boolean pendingRefresh = false;

	/**
	 * Stores the page type only; createContentView builds the views later.
	 */
	public SettingsFragment(int pageType) {
		this.pageType = pageType;
	}
	
	/**
	 * Inflates the layout for pageType and binds it. Every sub-page, 1 to 5, wires its back button
	 * to this class's onClick, which pops the page. The button is titled with the page name, and
	 * the quality dialogs later reuse that text as their own title.
	 */
	@Override
	public View createContentView(LayoutInflater inflater, Context context, Bundle savedInstanceState) {
		this.inflater = inflater;
		this.context = context;

		switch (pageType) {
		case 0:
			pageView = (ViewGroup) inflater.inflate(R.layout.settings_view, null);
			bindSettingsViews();
			break;
		case 1:
			pageView = (ViewGroup) inflater.inflate(R.layout.settings_video_quality_view, null);
			backButton = (Button)pageView.findViewById(R.id.back_button);
			backButton.setOnClickListener(this);
			backButton.setText(R.string.setting_video_quality_title);
			bindVideoQualityViews();
			break;
		case 2:
			pageView = (ViewGroup) inflater.inflate(R.layout.settings_logging_view, null);
			backButton = (Button)pageView.findViewById(R.id.back_button);
			backButton.setOnClickListener(this);
			backButton.setText(R.string.setting_logging_title);
			bindLoggingViews();
			break;
		case 3:
			pageView = (ViewGroup) inflater.inflate(R.layout.settings_about_view, null);
			backButton = (Button)pageView.findViewById(R.id.back_button);
			backButton.setOnClickListener(this);
			backButton.setText(R.string.help_and_about);
			bindAboutViews();
			break;
		case 4:
			pageView = (ViewGroup) inflater.inflate(R.layout.settings_privacy_view, null);
			backButton = (Button)pageView.findViewById(R.id.back_button);
			backButton.setOnClickListener(this);
			backButton.setText(R.string.privacy);
			bindPrivacyViews();
			break;
		case 5:
			pageView = (ViewGroup) inflater.inflate(R.layout.settings_network_view, null);
			backButton = (Button)pageView.findViewById(R.id.back_button);
			backButton.setOnClickListener(this);
			backButton.setText(R.string.network_usage_title);				
			bindNetworkViews();
			break;
		default:
			break;
		}

		return pageView;
	}
	
	/**
	 * Binds the main page. The debug rows are shown when debugMode or cloudMode is set, but their
	 * tips, buttons and switches are looked up and given listeners only when cloudMode is set. It
	 * also wires the navigation buttons, registers six notification observers and fills in the
	 * storage text.
	 */
	private void bindSettingsViews() {
		// cloudMode becomes true when demo mode, a debuggable build or LibraryUtils.xmlIsAvailable
		// holds; the repeated cloudMode term does not change the result.
		cloudMode = cloudMode || AppUtils.isDebuggable() ||
				cloudMode|| LibraryUtils.xmlIsAvailable;

		menuButton = (ImageButton)pageView.findViewById(R.id.setting_menu_list);        
		loggingRow = pageView.findViewById(R.id.cloud_settings_logging_row);
        loggingRow.setVisibility((debugMode || cloudMode) ? View.VISIBLE : View.GONE);

        cloudEnvironmentRow = pageView.findViewById(R.id.settings_cloud_environment_row);
		cloudEnvironmentRow.setVisibility((debugMode || cloudMode) ? View.VISIBLE : View.GONE);
		// The row key listeners route Enter and D-pad center presses through onKey, which clicks
		// the row's button or switch.
		cloudEnvironmentRow.setOnKeyListener(this);
        webVideoEnvironmentRow = pageView.findViewById(R.id.settings_web_video_environment_row);
        webVideoEnvironmentRow.setVisibility((debugMode || cloudMode) ? View.VISIBLE : View.GONE);
        webVideoEnvironmentRow.setOnKeyListener(this);
        receiverRow = pageView.findViewById(R.id.chromecast_settings_receiver_row);
        receiverRow.setVisibility((debugMode || cloudMode) ? View.VISIBLE : View.GONE);
        mixpanelAccountRow = (RelativeLayout) pageView.findViewById(R.id.mixpanel_account_row);
        mixpanelAccountRow.setVisibility((debugMode || cloudMode) ? View.VISIBLE : View.GONE);

        firstRunRow = pageView.findViewById(R.id.cloud_settings_first_run_row);
        // Unlike the other debug rows, this row depends on cloudMode alone.
        firstRunRow.setVisibility(cloudMode ? View.VISIBLE : View.GONE);
        firstRunRow.setOnKeyListener(this);
        
        debugCloudSyncRow = pageView.findViewById(R.id.cloud_settings_debug_cloud_sync);
        debugCloudSyncRow.setVisibility((debugMode || cloudMode) ? View.VISIBLE : View.GONE);
        debugCloudSyncRow.setOnKeyListener(this);
        
        debugSignoutErrorsRow = pageView.findViewById(R.id.cloud_settings_debug_cloud_signout_errors);
        debugSignoutErrorsRow.setVisibility((debugMode || cloudMode) ? View.VISIBLE : View.GONE);
        debugSignoutErrorsRow.setOnKeyListener(this);

        debugPreferHelixRow = pageView.findViewById(R.id.cloud_settings_debug_prefer_helix);
        debugPreferHelixRow.setVisibility((debugMode || cloudMode) ? View.VISIBLE : View.GONE);
        debugPreferHelixRow.setOnKeyListener(this);

        multirateRow = pageView.findViewById(R.id.chromecast_multirate_settings);
        multirateRow.setVisibility((debugMode || cloudMode) ? View.VISIBLE : View.GONE);
        multirateRow.setOnKeyListener(this);
        
	     //Setup cloud environment option if cloud demo mode is turned ON or app is debuggable.
        if (cloudMode){
            cloudEnvironmentTip = (TextView) pageView.findViewById(R.id.settings_cloud_environment_tip);
            String envName = AppUtils.getEnvironment();
            setCloudEnvironmentTip(envName);
            
            
            cloudEnvironmentButton = (Button) pageView.findViewById(R.id.settings_cloud_environment);
            cloudEnvironmentButton.setOnClickListener(this);
            
            webVideoEnvironmentTip = (TextView) pageView.findViewById(R.id.settings_web_video_environment_tip);
            envName = AppConfig.getWebVideoEnvironmentName();
            
            setWebVideoTip(envName);
            
            
            webVideoEnvironmentButton = (Button) pageView.findViewById(R.id.settings_web_video_environment);
            webVideoEnvironmentButton.setOnClickListener(this);
            
            receiverTipText = (TextView) pageView.findViewById(R.id.chromecast_settings_receiver_tip);
            envName = AppConfig.getReceiverName();
            setReceiverTip(envName);
            
            receiverButton = (Button) pageView.findViewById(R.id.chromecast_settings_receiver);
            receiverButton.setOnClickListener(this);
            
            mixpanelAccountTip = (TextView) pageView.findViewById(R.id.mixpanel_account_tip);
            envName = AppUtils.getMixpanelKey();
            setMixpanelTip(envName);
            
            
            mixpanelAccountButton = (Button) pageView.findViewById(R.id.mixpanel_account);
            mixpanelAccountButton.setOnClickListener(this);
            
            
            firstRunSwitch = (Switch)pageView.findViewById(R.id.switch_first_run_button);
            // Each switch is set from its stored value before its listener is attached, so
            // restoring the state does not write the preference back.
            firstRunSwitch.setChecked(AppUtils.getBooleanPreference("force_first_run", false));
            firstRunSwitch.setOnCheckedChangeListener(new ForceFirstRunListener());
            
            cloudSyncMessagesSwitch = (Switch)pageView.findViewById(R.id.switch_cloud_sync_messages_button);
            cloudSyncMessagesSwitch.setChecked(AppUtils.getBooleanPreference("Show_Cloud_Sync_Messages", false));
            cloudSyncMessagesSwitch.setOnCheckedChangeListener(new CloudSyncMessagesListener());
            
            signoutErrorsSwitch = (Switch)pageView.findViewById(R.id.cloud_signout_errors_button);
            // Until a preference is stored, the sign-out errors switch starts off in pre-release
            // builds and on otherwise.
            boolean defaultSignoutOn = AppConfig.isPreReleaseBuild ? false : true;
            signoutErrorsSwitch.setChecked(AppUtils.getBooleanPreference("Show_Cloud_Signout_Errors", defaultSignoutOn));
            signoutErrorsSwitch.setOnCheckedChangeListener(new CloudSignoutErrorsListener());
            
            preferHelixSwitch = 
            		(Switch)pageView.findViewById(R.id.switch_cloud_prefer_helix_button);
            preferHelixSwitch.setChecked(VideoPlayerController.isPreferHelix());
            preferHelixSwitch.setOnCheckedChangeListener(new OptionCheckListener());
            
            multirateSwitch = (Switch)pageView.findViewById(R.id.switch_chromecast_multirate_button);
            multirateSwitch.setChecked(ChromeController.isMultirateEnabled());
            multirateSwitch.setOnCheckedChangeListener(new DebugCheckListener());
        }
        
        // storage
        deviceStorageText = (TextView)pageView.findViewById(R.id.device_available_storage);
        
        
        // navigation
        View button = pageView.findViewById(R.id.cloud_settings_sharing);
        button.setOnClickListener(this);
        
        button = pageView.findViewById(R.id.cloud_settings_network);
        button.setOnClickListener(this);
        
        videoQualityButton = (Button)pageView.findViewById(R.id.cloud_settings_video_quality);

        
        aboutButton = (Button)pageView.findViewById(R.id.cloud_settings_about);  
 


       //feedback
        
        sendFeedbackButton = (Button)pageView.findViewById(R.id.cloud_settings_send_feedback);
        // Starts enabled only when the network is available; the connect and disconnect
        // notifications keep it current after that.
        sendFeedbackButton.setEnabled(NetworkMonitor2.getInstance().isNetworkAvailable());
        
        // Taking the menu button out of focus traversal makes D-pad navigation skip it, while
        // touch clicks still reach onClick.
        menuButton.setFocusable(false);
        menuButton.setOnClickListener(this);
        videoQualityButton.setOnClickListener(this);
        aboutButton.setOnClickListener(this);
        loggingRow.setOnClickListener(this);
        sendFeedbackButton.setOnClickListener(this);
        
        // Observers are added only on the main page, while onDetached removes the same six names
        // on every page.
        NotificationCenter.getInstance().addObserver(this, "cloud.storage.did.change");
        NotificationCenter.getInstance().addObserver(this, "dev.state.change");
        NotificationCenter.getInstance().addObserver(this, "cddco");
        NotificationCenter.getInstance().addObserver(this, "cddgo");
        
        NotificationCenter.getInstance().addObserver(this, "com.altarel.nm.didConnect");
        NotificationCenter.getInstance().addObserver(this, "com.altarel.nm.didDisconnect");
        updateStorageText();
        
		
	}

	/**
	 * Casts the parent dialog. Every push and pop in this class goes through it, so the fragment
	 * must be hosted by a NavigationFragment.
	 */
	private NavigationFragment getNavigationParent() {
		return (NavigationFragment) getParentDialog();
	}

	/**
	 * Binds the video quality page. Its rows open choice dialogs, its labels come from the stored
	 * bitrates and upload profile, and two switch rows are shown or hidden depending on device
	 * traits.
	 */
	private void bindVideoQualityViews() {
		// upload quality
		uploadQualityRow = pageView.findViewById(R.id.settings_upload_quality);
		uploadQualityText = (TextView)pageView.findViewById(R.id.upload_quality_textview);
		
		// When transcoding is unsupported, both the upload row and the quick share row below are
		// hidden.
		boolean transcodeSupported = TranscodingUpload.isTranscodeSupported();
		uploadQualityRow.setVisibility(transcodeSupported ? View.VISIBLE : View.GONE);

		// realone quality
		realoneQualityRow = pageView.findViewById(R.id.settings_video_quality_realone);
		realoneQualityText = (TextView)pageView.findViewById(R.id.video_quality_realone_textview);

		// pc quality
		pcQualityRow = pageView.findViewById(R.id.settings_video_quality_pc);
		pcQualityText = (TextView)pageView.findViewById(R.id.video_quality_pc_textview);


		uploadQualityRow.setOnClickListener(this);
		realoneQualityRow.setOnClickListener(this);
		pcQualityRow.setOnClickListener(this);

		// sync up labels
		int tagIndex = indexForValue(MediaDevice.getMaxBitrate(8), realoneBitrates);
		setRealoneQualityText(getVideoQualityTitle(realoneBitrates[tagIndex]));

		tagIndex = indexForValue(MediaDevice.getMaxBitrate(4), pcBitrates);
		setPcQualityText(getVideoQualityTitle(pcBitrates[tagIndex]));

		tagIndex = findUploadProfileIndex();
		// When the stored profile is missing from uploadProfiles, the index is -1, so the stored
		// value itself is titled instead.
		setUploadQualityText(getUploadProfileTitle(tagIndex >= 0 ? uploadProfiles[tagIndex] : TranscodingUpload.getStoredProfile()));

		// multirate
		View button = pageView.findViewById(R.id.settings_use_multirate_playback_row);

		// The multirate row is hidden on large screens of the manufacturer matched here and shown
		// everywhere else; its switch is bound only when the row is shown.
		if (Build.MANUFACTURER.toLowerCase().contains("amazon") &&
			!isSmallScreen()) {
			button.setVisibility(View.GONE);
		}
		else {
			button.setVisibility(View.VISIBLE);

			Switch buttonSwitch = (Switch)pageView.findViewById(R.id.switch_button_multirate);
			boolean checked = MediaDevice.isMultiRateEnabled(8);
			buttonSwitch.setChecked(checked);
			// The switch shows the type 8 state, but its listener writes both type 8 and type 4.
			buttonSwitch.setOnCheckedChangeListener(new VisibilityToggleListener());
			button.setOnKeyListener(new SwitchCenterKeyListener(buttonSwitch));
		}
		
		// quick share
		button = pageView.findViewById(R.id.settings_use_quick_share_videos_row);

		if (!transcodeSupported) {
			button.setVisibility(View.GONE);
		}
		else {
			button.setVisibility(View.VISIBLE);

			Switch buttonSwitch = (Switch)pageView.findViewById(R.id.switch_button_quick_share);
			// Quick share defaults to enabled when nothing is stored.
			boolean checked = AppUtils.getBooleanPreference("quickshare_enabled", true);
			buttonSwitch.setChecked(checked);
			buttonSwitch.setOnCheckedChangeListener(new QuickShareCheckListener());
			button.setOnKeyListener(new SwitchPadKeyListener(buttonSwitch));
		}
	}

	/**
	 * Returns the first index whose candidate is at or above value, or the last index if none is;
	 * a negative value also gives the last index. With realoneBitrates, 800 gives 0, 801 gives 1
	 * and 6000 gives 2. With pcBitrates, 3000 matches nothing because -1 never compares at or
	 * above it, so the result is 3, the -1 entry.
	 */
	private int indexForValue(int value, int[] candidates) {
		int tagIndex = -1;

		if (value >= 0) {
			for (int i=0; i<candidates.length; ++i) {
				if (value <= candidates[i]) {
					tagIndex = i;
					break;
				}
			}
			
			if (tagIndex == -1)
				tagIndex = candidates.length - 1;
		}
		else {
			tagIndex = candidates.length - 1;
		}
		
		return tagIndex;
	}
	
    /**
     * Fills the about page with the app version, the Wi-Fi IP and the media server port, then
     * wires the help and terms links.
     */
    private void bindAboutViews()
    {
    	// Stays empty if the package lookup fails, so the version field shows blank.
    	String version = "";
    	try
        {
    	    PackageManager manager = context.getPackageManager();
            version = manager.getPackageInfo(context.getPackageName(), 0).versionName.toString();
        }
        catch (PackageManager.NameNotFoundException e)
        {
            AppLog.error("RP-Other", "Unable to get the package name!");
        }
        
        TextView value = (TextView)pageView.findViewById(R.id.settings_about_version_content);
        value.setText(version);

    	String ip = DeviceInfo.getWifiIpAddress();
        value = (TextView)pageView.findViewById(R.id.settings_about_ip_content);
        // A null IP is shown as an empty string.
        value.setText(ip != null ? ip : "");
        
        value = (TextView)pageView.findViewById(R.id.settings_about_port_content);
        // Shows a slash when MediaServer.getInstance() returns null; otherwise the port is read
        // through obtainInstance().
        value.setText(MediaServer.getInstance() != null ? String.valueOf(MediaServer.obtainInstance().getPort()) : "/");

    	// help link
        pageView.findViewById(R.id.settings_help).setOnClickListener(new ShareStartClickListener());

        // terms link
        pageView.findViewById(R.id.settings_terms_and_privacy).setOnClickListener(new ShareAllClickListener());
    }

	/**
	 * Adds one row for each tag description from AppLog. Each row opens the level dialog on a
	 * click or on an Enter or center key. Focus on the first row is requested from a posted
	 * runnable, which runs after the rows have been added.
	 */
	private void bindLoggingViews() {
		LinearLayout list = (LinearLayout)pageView.findViewById(R.id.logging_list);

		// pair.first is the tag name used as the title, and pair.second is the raw level text kept
		// as the detail.
		for (Pair<String, String> pair : AppLog.getTagDescriptions()) {
			View item = createLoggingItem(pair.second, pair.first);
			item.setOnClickListener(new SettingsRowClickListener());
			item.setOnKeyListener(new SettingsRowKeyListener());
			list.addView(item);
		}
		
		// initial focus
		new Handler().post(new ScrollFocusRunnable(list));
	}
	
	/**
	 * Inflates a row and stores its views and texts in an ItemViewHolder2 set as the row's tag.
	 * The row listeners read that holder, and EnvironmentDialogListener updates it when the level
	 * changes.
	 */
	private View createLoggingItem(String logRate, String logName) {
		final View item = inflater.inflate(R.layout.settings_logging_item, null);

		TextView itemTitle = (TextView)item.findViewById(R.id.ItemTitle);
		TextView itemText = (TextView)item.findViewById(R.id.ItemText);
		
		ItemViewHolder2 holder = new ItemViewHolder2();
		holder.titleView = itemTitle;
		holder.detailView = itemText;
		holder.titleText = logName;
		holder.detailText = logRate;
		
		// The detail line shows the level's display name, while the holder keeps the raw level
		// text for later lookups.
		String desc = AppLog.getLevelName(logRate);
		itemTitle.setText(logName);
		itemText.setText(desc);
		
		item.setTag(holder);
		return item;
	}

	/**
	 * Looks up the stored upload profile in uploadProfiles by exact value and returns -1 when it
	 * is absent.
	 */
	private int findUploadProfileIndex() {
		int tagIndex = -1;
		int profile = TranscodingUpload.getStoredProfile();

		for (int i=0; i<uploadProfiles.length; ++i) {
			if (profile == uploadProfiles[i]) {
				tagIndex = i;
				break;
			}
		}

		return tagIndex;
	}

    /**
     * Maps a MuxerFactory ordinal to its title string. Any ordinal other than the four handled
     * here throws IllegalArgumentException, so callers pass only uploadProfiles entries or the
     * stored profile.
     */
    String getUploadProfileTitle(int muxerDest) {
        int refId = 0;

        if (muxerDest == MuxerFactory.STANDARD.ordinal())
            refId = R.string.setting_video_upload_quality_standard;
        else if (muxerDest == MuxerFactory.ENHANCED.ordinal())
            refId = R.string.setting_video_upload_quality_endhaced;
        else if (muxerDest == MuxerFactory.HD720.ordinal())
            refId = R.string.setting_video_upload_quality_hd720p;
        else if (muxerDest == MuxerFactory.NOCOMPRESS.ordinal())
            refId = R.string.setting_video_upload_quality_nocompress;
        else
            throw new IllegalArgumentException("getUploadProfileTitleForTag: illegal tag: " + muxerDest);

        return getResources().getString(refId);
    }
    
    /**
     * Uses the same mapping as getUploadProfileTitle but returns the tip text used as dialog
     * subtext, and throws on the same unknown values.
     */
    private String getUploadProfileTip(int muxerDest) {
        int refId = 0;

        if (muxerDest == MuxerFactory.STANDARD.ordinal())
            refId = R.string.setting_video_upload_quality_standard_tip;
        else if (muxerDest == MuxerFactory.ENHANCED.ordinal())
            refId = R.string.setting_video_upload_quality_endhaced_tip;
        else if (muxerDest == MuxerFactory.HD720.ordinal())
            refId = R.string.setting_video_upload_quality_hd720p_tip;
        else if (muxerDest == MuxerFactory.NOCOMPRESS.ordinal())
            refId = R.string.setting_video_upload_quality_nocompress_tip;
        else
            throw new IllegalArgumentException("getUploadProfileTitleForTag: illegal tag: " + muxerDest);

        return getResources().getString(refId);
    }
    
    /**
     * Opens the upload choice dialog, titled with the page's back-button text, with the current
     * profile checked; an index of -1 leaves every entry unchecked. SettingsChoiceDialogListener
     * applies the pick.
     */
    private void showUploadQualityDialog() {
        int tagIndex = findUploadProfileIndex();
        List<ListEntry> list = buildUploadOptions(uploadProfiles, tagIndex);
        AlertDialogFragment.show(backButton.getText().toString(), list, true,
                new SettingsChoiceDialogListener());
    }

    /**
     * Valid only on page 1, where uploadQualityText is bound.
     */
    void setUploadQualityText(String profileTitle) {
        uploadQualityText.setText(profileTitle);
    }
    
    /**
     * Recomputes the current index from the stored type 8 bitrate every time, so the check mark
     * follows the latest stored value; ChoiceDialogListener applies the pick.
     */
    private void showRealoneQualityDialog() {
		int tagIndex = indexForValue(MediaDevice.getMaxBitrate(8), realoneBitrates);
		List<ListEntry> list = buildVideoQualityOptions(realoneBitrates, tagIndex);
		AlertDialogFragment.show(backButton.getText().toString(), list, true,
		       new ChoiceDialogListener());
	}
    
    void setRealoneQualityText(String title) {
		realoneQualityText.setText(title);
	}
    
    /**
     * Works like the realone dialog but uses type 4 and pcBitrates, and the pick is applied by
     * ChoiceDialogSecondListener.
     */
    private void showPcQualityDialog() {
		int tagIndex = indexForValue(MediaDevice.getMaxBitrate(4), pcBitrates);
		List<ListEntry> list = buildVideoQualityOptions(pcBitrates, tagIndex);
		AlertDialogFragment.show(backButton.getText().toString(), list, true,
		       new ChoiceDialogSecondListener());
	}

    void setPcQualityText(String title) {
		pcQualityText.setText(title);
	}

    /**
     * Builds one entry per array value with its title, its subtitle and the value itself, and
     * checks only the entry at index. The entry order matches the array order, which the dismiss
     * listeners rely on when they index back into the array.
     */
    private List<ListEntry> buildVideoQualityOptions(int[] array, int index) {
		List<ListEntry> list = new ArrayList<ListEntry>();

		for (int i=0; i<array.length; ++i) {
			String title = getVideoQualityTitle(array[i]);
			String subtext = getVideoQualitySubtitle(array[i]);
			
			ListEntry entry = new ListEntry(title, subtext, i == index);
			entry.setValue(array[i]);
			list.add(entry);
		}
		
		return list;
	}

	/**
	 * Upload counterpart of buildVideoQualityOptions, using profile titles and tips instead of
	 * bitrate texts.
	 */
	private List<ListEntry> buildUploadOptions(int[] array, int index) {
		List<ListEntry> list = new ArrayList<ListEntry>();

		for (int i=0; i<array.length; ++i) {
			String title = getUploadProfileTitle(array[i]);
			String subtext = getUploadProfileTip(array[i]);
			
			ListEntry entry = new ListEntry(title, subtext, i == index);
			entry.setValue(array[i]);
			list.add(entry);
		}
		
		return list;
	}

    /**
     * Maps a bitrate to a quality title by pairing each realoneBitrates value with the pcBitrates
     * value at the same index: 800 or 900 is low, 2300 or 1500 medium, 4900 or 2500 high, and -1
     * highest. Any other value throws.
     */
    private String getVideoQualityTitle(int value) {
        int refId = 0;

        if (value == 800 || value == 900)
            refId = R.string.setting_video_quality_low;
        else if (value == 2300 || value == 1500)
            refId = R.string.setting_video_quality_medium;
        else if (value == 4900 || value == 2500)
            refId = R.string.setting_video_quality_high;
        else if (value == -1)
            refId = R.string.setting_video_quality_highest;
        else
            throw new IllegalArgumentException("getTitleForTag: illegal tag: " + value);
        
        return getResources().getString(refId);
    }
    
    /**
     * Small screens get the realone subtitles and other screens the pc subtitles, whichever array
     * the value came from.
     */
    String getVideoQualitySubtitle(int value) {
    	return isSmallScreen() ?
    			getRealoneSubtitle(value) :
    			getPcSubtitle(value);
    }

    /**
     * Each known value has a fixed formatted limit; 4900 uses getMaxRateMbps and -1 uses the
     * source-quality string. Any other value throws IllegalArgumentException.
     */
    private String getRealoneSubtitle(int value) {
        if (value == 800)
            return getResources().getString(R.string.setting_video_quality_upto_kbps, 500);
        else if (value == 900)
            return getResources().getString(R.string.setting_video_quality_upto_mbps, 2.0f);
        else if (value == 1500)
            return getResources().getString(R.string.setting_video_quality_upto_mbps, 6.0f);
        else if (value == 2300)
        	return getResources().getString(R.string.setting_video_quality_upto_mbps, 1.5f);
        else if (value == 2500)
            return getResources().getString(R.string.setting_video_quality_upto_mbps, 12.0f);
        else if (value == 4900)
            return getResources().getString(R.string.setting_video_quality_upto_mbps, getMaxRateMbps());
        else if (value == -1)
        	return getResources().getString(R.string.setting_video_quality_upto_source);
        else
        	throw new IllegalArgumentException("getSubtitleForTag: illegal tag: " + value);
    }
    
    /**
     * Returns 3.5 when the device looked up by this id exists and reports a valid cache, and 4.5
     * otherwise, including when the device is absent.
     */
    private float getMaxRateMbps() {
    	CloudDevice cloudDevice =
    			(CloudDevice)DeviceManager.getInstance().getDeviceById("RPCLOUD");
    	return (cloudDevice != null) && cloudDevice.isCacheValid() ?
    			3.5f : 4.5f;
	}

	/**
	 * Like getRealoneSubtitle, except that 900, 1500 and 2500 also get a casting limit appended
	 * after a space. For example, 1500 gives the 1.5 limit followed by the casting string
	 * formatted with 6.
	 */
	private String getPcSubtitle(int value) {
        if (value == 800)
            return getResources().getString(R.string.setting_video_quality_upto_kbps, 500);
        else if (value == 900)
        	return getResources().getString(R.string.setting_video_quality_upto_kbps, 900) + " " +
        		   getResources().getString(R.string.setting_video_quality_when_casting, 2);
        else if (value == 1500)
            return getResources().getString(R.string.setting_video_quality_upto_mbps, 1.5f) + " " +
                   getResources().getString(R.string.setting_video_quality_when_casting, 6);
        else if (value == 2300)
        	return getResources().getString(R.string.setting_video_quality_upto_mbps, 1.5f);
        else if (value == 2500)
	        return getResources().getString(R.string.setting_video_quality_upto_mbps, 2.5f) + " " +
                   getResources().getString(R.string.setting_video_quality_when_casting, 12);
        else if (value == 4900)
            return getResources().getString(R.string.setting_video_quality_upto_mbps, getMaxRateMbps());
        else if (value == -1)
        	return getResources().getString(R.string.setting_video_quality_upto_source);
        else
        	throw new IllegalArgumentException("getSubtitleForTag: illegal tag: " + value);
    }
    
	/**
	 * Binds the sharing privacy page. Without a cloud sign-in only the sign-in overlay is shown;
	 * otherwise a progress bar runs while participants are requested from the type 8 device.
	 */
	private void bindPrivacyViews() {
		clearRecentButton = pageView.findViewById(R.id.settings_clear_recent_button);
		clearRecentButton.setOnClickListener(this);

		selectedParticipantIds = new HashSet<String>();
		participantsFrame = (ViewGroup)pageView.findViewById(R.id.participants_frame);

		View noPartsFrame = pageView.findViewById(R.id.overlay_frame_no_sharing_no_senders);
		View noCloudFrame = pageView.findViewById(R.id.overlay_frame_sharing_no_cloud_sign_in);
		View dataFrame = pageView.findViewById(R.id.sharing_frame);
		View loadingFrame = pageView.findViewById(R.id.overlay_frame_sharing_progress);

		if (!LibraryUtils.isCloudSignedIn()) {
			dataFrame.setVisibility(View.GONE);
			noPartsFrame.setVisibility(View.GONE);
			noCloudFrame.setVisibility(View.VISIBLE);
		} else {
			FadingProgressBar progressBar = (FadingProgressBar) pageView.findViewById(R.id.progress_view);
			progressBar.show();

			CloudDevice device = (CloudDevice)DeviceManager.getInstance().getDeviceByType(8);
			
			final ParticipantsLoadCallback loadCallback = new ParticipantsLoadCallback(progressBar, dataFrame, noCloudFrame, noPartsFrame, loadingFrame);
			// The answer is posted to the main looper so that ParticipantsLoadCallback changes
			// views on the UI thread. Only the participant list is passed on, not the owner or the
			// error.
			device.requestShareParticipants((owner, participants, error) -> new Handler(android.os.Looper.getMainLooper()).post(() -> loadCallback.onUiCallback(participants)));
		}
	}
	
	/**
	 * Binds the network page's switches. Each row gets its own key listener class, and that class
	 * decides which keys toggle the row's switch.
	 */
	private void bindNetworkViews() {
		// Small screens hide the non-TV block.
		if (isSmallScreen()) {
			View nptv = pageView.findViewById(R.id.non_tv_network_settings);
			nptv.setVisibility(View.GONE);
		}
		
		// network sharing
        View button = pageView.findViewById(R.id.network_sharing);
        Switch buttonSwitch = (Switch)pageView.findViewById(R.id.switch_button);
        // The stored sharing state is applied before SyncCheckListener is attached, so neither
        // this call nor the forced off below restarts or stops the server.
        boolean checked = MediaServer.obtainInstance().getNetworkSharingEnabled();
        buttonSwitch.setChecked(checked);
        // Without a cloud sign-in, the switch shows off and cannot be changed.
        if (!LibraryUtils.isCloudSignedIn()) {
        	// control network sharing if no cloud

        	checked = false;
        	
        	buttonSwitch.setChecked(checked);
        	buttonSwitch.setEnabled(false);
        }
        button.setOnKeyListener(new SwitchOkKeyListener(buttonSwitch));
        buttonSwitch.setOnCheckedChangeListener(new SyncCheckListener());

        // ask prompt cellular
        button = pageView.findViewById(R.id.prompt_on_cellular);
        buttonSwitch = (Switch)pageView.findViewById(R.id.switch_on_cellular_button);
        button.setOnKeyListener(new SwitchSelectKeyListener(buttonSwitch));
        // The cellular prompt switch is not loaded from any stored value here, and its listener
        // does nothing.
        buttonSwitch.setOnCheckedChangeListener(new NoOpCheckListener());

        // transfer in background
        button = pageView.findViewById(R.id.transfer_in_background);
        buttonSwitch = (Switch)pageView.findViewById(R.id.switch_transfer_button);
        checked = TransferManager.getInstance().isBackgroundTransfersEnabled();
        buttonSwitch.setChecked(checked);
        button.setOnKeyListener(new SwitchEnterKeyListener(buttonSwitch));
        buttonSwitch.setOnCheckedChangeListener(new PlaybackCheckListener());

        // notify when interrupted
        button = pageView.findViewById(R.id.notify_when_interrupted);
        buttonSwitch = (Switch)pageView.findViewById(R.id.switch_notify_button);
        // Defaults to enabled when nothing is stored.
        checked = AppUtils.getBooleanPreference("notify_when_interrupted", true);
        buttonSwitch.setChecked(checked);
        button.setOnKeyListener(new SwitchDpadKeyListener(buttonSwitch));
        buttonSwitch.setOnCheckedChangeListener(new NotifyInterruptedListener());

        // video streaming
        button = pageView.findViewById(R.id.video_streaming);
        buttonSwitch = (Switch)pageView.findViewById(R.id.switch_video_streaming_button);
        button.setOnKeyListener(new SwitchMediaKeyListener(buttonSwitch));
        // Like the cellular row, this switch has no stored state and an empty listener; its row
        // toggles only on fast-forward or rewind keys.
        buttonSwitch.setOnCheckedChangeListener(new EmptyCheckListener());
        
        // On devices whose manufacturer string matches, the whole speed test and compatibility
        // section is hidden and chromecastSpeedButton stays null, which onNotification checks for.
        boolean amazon = Build.MANUFACTURER.toLowerCase().contains("amazon");
        button = pageView.findViewById(R.id.chromecast_compatibility);

        Button testButton = (Button)pageView.findViewById(R.id.chromecast_speed_button);
        if (amazon) {
        	testButton.setVisibility(View.GONE);
        	pageView.findViewById(R.id.chromecast_speed_separator).setVisibility(View.GONE);
        	TextView title = (TextView)pageView.findViewById(R.id.chromecast_speed_heading); 
        	title.setVisibility(View.GONE);
        	button.setVisibility(View.GONE);
        }
        else {
        	//network test
	        chromecastSpeedButton = testButton;
	        // enable if a cast device is available
	        if (AppConfig.chromecastMode && ChromeController.getInstance().isRouteAvailable())
	        	chromecastSpeedButton.setEnabled(true);
	        // The speed button is enabled here only when cast mode is on and a route is available;
	        // otherwise it keeps its layout state.
	        chromecastSpeedButton.setOnClickListener(new SpeedTestClickListener());
	        
	        // compatibility
	        buttonSwitch = (Switch)pageView.findViewById(R.id.chromecast_compatibility_button);
	        button.setOnKeyListener(new SwitchConfirmKeyListener(buttonSwitch));
	        // Defaults to off when nothing is stored.
	        checked = AppUtils.getBooleanPreference("chromecast_compatibility", false);
	        buttonSwitch.setChecked(checked);
	        buttonSwitch.setOnCheckedChangeListener(new ChromecastCompatibilityListener(buttonSwitch));
        }
	}

	/**
	 * Bound only on the main page.
	 */
	private TextView deviceStorageText;
	
	// storage
	final void updateStorageText() {
		String spaceStr = LibraryUtils.formatBytes(StorageLocator.getInstance().getAvailableSpace());
		String fmt = getResources().getString(R.string.settings_device_available_storage, spaceStr);
		deviceStorageText.setText(fmt);
	}
	
	// chromecast
	private void setReceiverTip(String receiverName) {
		// The tip setters do nothing when their view is null, which is the case outside cloudMode
		// and on every page but the main one.
		if (null != receiverTipText) {
			receiverTipText.setVisibility(View.VISIBLE);
			receiverTipText.setText(receiverName);
		}
		
	}
	
	/**
	 * Shows the value from AppUtils.getMixpanelKey as given, once the tip view is bound.
	 */
	private void setMixpanelTip(String mixpanelKey) {
		if (null != mixpanelAccountTip) {
			mixpanelAccountTip.setVisibility(View.VISIBLE);
			mixpanelAccountTip.setText(mixpanelKey);
		}
		
	}
	
	private void setCloudEnvironmentTip(String envName) {
		if (null != cloudEnvironmentTip) {
			cloudEnvironmentTip.setVisibility(View.VISIBLE);
			cloudEnvironmentTip.setText(envName);
		}
		
	}
	
	private void setWebVideoTip(String envName) {
		if (null != webVideoEnvironmentTip) {
			webVideoEnvironmentTip.setVisibility(View.VISIBLE);
			webVideoEnvironmentTip.setText(envName);
		}
		
	}
	
	/**
	 * Hands the picker the context and this fragment's root view.
	 */
	private void openCloudEnvironment(){
		CloudEnvironmentSelector.showEnvironmentPicker(context, getView());
	}
	
	/**
	 * Builds entries that pair videoApiUrls and videoEnvNames by index, and checks the entry whose
	 * URL equals the current setting. videoEnvNames must be at least as long as videoApiUrls,
	 * because WebVideoEnvironmentDialogListener reads both arrays at the same position.
	 */
	private void showEnvironmentDialog() {
		final String key = AppConfig.getWebVideoEnvironment();
		List<ListEntry> list = new ArrayList<>(AppConfig.videoApiUrls.length);
		
		for (int i = 0; i < AppConfig.videoApiUrls.length; i++) {
			String url = AppConfig.videoApiUrls[i];
			String name = AppConfig.videoEnvNames[i];
			list.add(new ListEntry(name, url.equals(key)));
		}
		
		AlertDialogFragment.show("Environment Selection", list, true,
		                         new WebVideoEnvironmentDialogListener());
	}
	
	private void openMixpanelAccount(){
		MixPanelAccountSelector.showMixPanelAccountPicker(context, getView());
	}

	private void openReceiverSettings(){
		ChromecastReceiverSelector.showChromecastReceiverPicker(context, getView());
	}

	/**
	 * Opens the feedback choice dialog; ReviewListenerImpl turns the pick into a FeedbackOption
	 * and continues in showFeedbackDialog.
	 */
	private void sendFeedback(NavigationFragment fragment) {
		new FeedbackDialog().show(new ReviewListenerImpl(fragment));
	}
	
	/**
	 * Pushes a text input page whose TextInputCallback submits the typed text for the chosen
	 * option.
	 */
	void showFeedbackDialog(FeedbackOption option, NavigationFragment fragment) {
        TextInputCallbackPage page = new TextInputCallbackPage();
        page.setTitle(R.string.feedback);
        page.setCallback(new TextInputCallback(option));
        fragment.pushFragment(page, true);
    }
	
	/**
	 * Sends the ticket from an AsyncTask so the HTTP call runs in doInBackground, off the UI
	 * thread.
	 */
	void submitFeedback(FeedbackOption option, String problem) {
		new FeedbackTicketTask(option, problem).execute();
	}

	// ticket endpoint for the chosen feedback kind
	/**
	 * The feedback service: the "feedback.server" setting, else the cloud server, so that tickets
	 * go to this machine.
	 */
	private static String feedbackServer() {
		return com.altarel.IMP.configuration.AppSettings.getString("feedback.server",
				com.altarel.IMP.device.cloud.CloudEnvironment.getInstance().getServerUrl());
	}

	/**
	 * LIKE and DO_NOT_LIKE post to the survey path and NEED_HELP to the helpdesk path; any other
	 * option gives an empty URL.
	 */
	String feedbackUrl(FeedbackOption option) {
		String url;
		switch (option) {
		case LIKE:
		case DO_NOT_LIKE:
			url = feedbackServer() + "/survey/api/v2/tickets.json";
			break;
		case NEED_HELP:
			url = feedbackServer() + "/helpdesk/api/v2/tickets.json";
			break;
		default:
			url = "";
			break;
		}
		return url;
	}

	/**
	 * Takes the subject text for each option from resources, and returns an empty subject for any
	 * other option.
	 */
	String getFeedbackSubject(FeedbackOption option) {
		Resources res = context.getResources();
		String subject;
		switch (option) {
		case LIKE:
			subject = res.getString(R.string.feedback_subject_like);
			break;
		case DO_NOT_LIKE:
			subject = res.getString(R.string.feedback_subject_do_not_like);
			break;
		case NEED_HELP:
			subject = res.getString(R.string.feedback_subject_need_help);
			break;
		default:
			subject = "";
			break;
		}
		return subject;
	}

	/**
	 * Handles the registered notifications. Storage and state changes from devices with the 8 bit
	 * set refresh the storage text, the two cast notifications sync the speed button with route
	 * availability, and connect or disconnect refresh the feedback button. The storage and
	 * feedback updates go through postToApp, while the speed button is changed directly.
	 */
	@Override
    public void onNotification(String what, Object sender, Object data) {
		super.onNotification(what, sender, data);

		if (data instanceof MediaDevice) {
			MediaDevice device = (MediaDevice) data;
			if (what == "cloud.storage.did.change" ||
					what == "dev.state.change"){
				// The type is tested as a bit mask: type 12 matches because 12 & 8 is 8, while
				// type 4 does not.
				if ((device.getType() & 8) != 0) {
					postToApp(new RefreshRunnable());
				}
			} else if(what == "cddco" ||
					what == "cddgo") {
				// Null unless the network page bound it and its section is shown, so on other
				// pages this branch does nothing.
				if(chromecastSpeedButton != null) {
					if(ChromeController.getInstance().isRouteAvailable()) {
						chromecastSpeedButton.setEnabled(true);
					}else{
						chromecastSpeedButton.setEnabled(false);
					}
				}
			}
		}
		
		if (what == "com.altarel.nm.didConnect" ||
			what == "com.altarel.nm.didDisconnect") {
			// Refreshed only when the main page has bound the feedback button.
			if (sendFeedbackButton != null)
				postToApp(new EnableStateRunnable());
		}
	}

	/**
	 * Removes every observer name, even on sub-pages, which never added them.
	 */
	@Override
	protected void onDetached() {
		NotificationCenter.getInstance().removeObserver(this, "cloud.storage.did.change");
		NotificationCenter.getInstance().removeObserver(this, "dev.state.change");
		NotificationCenter.getInstance().removeObserver(this, "cddco");
		NotificationCenter.getInstance().removeObserver(this, "cddgo");
		
		NotificationCenter.getInstance().removeObserver(this, "com.altarel.nm.didConnect");
		NotificationCenter.getInstance().removeObserver(this, "com.altarel.nm.didDisconnect");

		super.onDetached();
	}

    /**
     * Dispatches clicks by view id. The navigation ids push a new instance of this class with the
     * matching page type (4 privacy, 5 network, 1 video quality, 3 about, 2 logging), and back
     * pops the current page.
     */
    @Override
	public void onClick(View v) {
    	// Looked up once before the switch; cases that do not navigate ignore it.
    	NavigationFragment fragment = getNavigationParent();

		switch (v.getId()) {
		// Assumes the hosting activity is Home.
		case R.id.setting_menu_list:
			((Home)this.getActivity()).detachMenu();
			break;
		case R.id.settings_clear_recent_button:
			// A confirmation with no list. Only the dismiss path of ResetHistoryListener clears
			// history; its hide and cancel do nothing.
			AlertDialogFragment.show(getResources().getString(R.string.settings_share_recent_confirmation_title),
			                         getResources().getString(R.string.settings_share_recent_confirmation_text),
			                         getResources().getString(R.string.settings_share_recent_confirmation_reset),
			                         getResources().getString(R.string.settings_share_recent_confirmation_cancel),
			                         (List<ListEntry>)null,
			                         new ResetHistoryListener());
			break;
		case R.id.back_button:
			fragment.popFragment(true);
			break;
		case R.id.settings_upload_quality:
			showUploadQualityDialog();
			break;
		case R.id.settings_video_quality_realone:
			showRealoneQualityDialog();
			break;
		case R.id.settings_video_quality_pc:
			showPcQualityDialog();
			break;
		case R.id.cloud_settings_sharing:
			fragment.pushFragment(new SettingsFragment(4), true);
			break;
		case R.id.cloud_settings_network:
			fragment.pushFragment(new SettingsFragment(5), true);
			break;
		case R.id.cloud_settings_video_quality:
			fragment.pushFragment(new SettingsFragment(1), true);
			break;
		case R.id.cloud_settings_about:
			fragment.pushFragment(new SettingsFragment(3), true);
			break;
		case R.id.cloud_settings_send_feedback:
        	sendFeedback(fragment);
			break;
		case R.id.settings_cloud_environment:
			openCloudEnvironment();
			break;
		case R.id.settings_web_video_environment:
			showEnvironmentDialog();
			break;
		case R.id.chromecast_settings_receiver:
			openReceiverSettings();
			break;
		case R.id.cloud_settings_logging_row:
			fragment.pushFragment(new SettingsFragment(2), true);
			break;
		case R.id.mixpanel_account:
			openMixpanelAccount();
			break;
		default:
			break;
		}
	}
    /**
     * Consumes only key-down Enter and center presses on the listed debug rows; each press clicks
     * the row's button or switch, which then fires its usual listener. Any other key or view
     * returns false so default handling continues.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {

    	if (event.getAction() == KeyEvent.ACTION_DOWN &&
			(keyCode == KeyEvent.KEYCODE_ENTER ||
			keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {

	    	if (view == cloudEnvironmentRow) {
	    		cloudEnvironmentButton.performClick();
	    		return true;
	    	}
	    	
	    	if (view == webVideoEnvironmentRow) {
	    		webVideoEnvironmentButton.performClick();
	    		return true;
	    	}
	    	
	    	if (view == firstRunRow) {
	    		firstRunSwitch.performClick();
	    		return true;
	    	}
	    	
	    	if (view == debugCloudSyncRow) {
	    		cloudSyncMessagesSwitch.performClick();
	    		return true;
	    	}
	    	
	    	if (view == debugSignoutErrorsRow) {
	    		signoutErrorsSwitch.performClick();
	    		return true;
    		}
    		
    		if (view == debugPreferHelixRow) {
	    		preferHelixSwitch.performClick();
	    		return true;
    		}
    	}
    	
    	return false;
	}

	/**
	 * Holds one logging row's title and detail views, plus the tag name and the raw level text
	 * shown in them.
	 */
	private class ItemViewHolder2 {
		TextView titleView;
		TextView detailView;
		String titleText;
		String detailText;
	}
	
	/**
	 * Writes the prefer-Helix flag to VideoPlayerController whenever the switch changes.
	 */
	private class OptionCheckListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			VideoPlayerController.setPreferHelix(isChecked);
		}
		
	}

	
	/**
	 * Stores the force_first_run preference that the switch reads at bind time.
	 */
	@SuppressLint("ValidFragment")
	private class ForceFirstRunListener implements
			CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			AppUtils.setBooleanPreference("force_first_run", isChecked);
		}

	}
	
	/**
	 * Stores the Show_Cloud_Sync_Messages preference, which defaults to off when first read.
	 */
	@SuppressLint("ValidFragment")
	private class CloudSyncMessagesListener implements
	CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			AppUtils.setBooleanPreference("Show_Cloud_Sync_Messages", isChecked);
		}
		
	}
	
	/**
	 * Stores the Show_Cloud_Signout_Errors preference, whose default depends on the build type.
	 */
	@SuppressLint("ValidFragment")
	private class CloudSignoutErrorsListener implements
	CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			AppUtils.setBooleanPreference("Show_Cloud_Signout_Errors", isChecked);
		}
		
	}
	
	/**
	 * Reads the multirateSwitch field rather than isChecked; both give the same value, since this
	 * listener is attached only to that switch.
	 */
	@SuppressLint("ValidFragment")
	private class DebugCheckListener implements
	CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			ChromeController.setMultirateEnabled(multirateSwitch.isChecked());
		}
		
	}
	
	/**
	 * Applies the logging level chosen in showSharePrivacyDialog. The selected index i names
	 * levelNames[i] for the row and sets level i + 2 for the tag; for example, index 0 sets level
	 * 2.
	 */
	private class EnvironmentDialogListener extends ShowIntentChoiceDialogListener {
		private final ItemViewHolder2 holder;

		public EnvironmentDialogListener(ItemViewHolder2 holder) {
			this.holder = holder;
		}

		@Override
		public void onDismiss(ArrayList<ListEntry> list) {
			holder.detailText = AppLog.levelNames[selected];
			holder.detailView.setText(holder.detailText);
			
			AppLog.setLevel(holder.titleText, selected + 2);
		}
	}
	
	/**
	 * Reads videoEnvNames and videoApiUrls with the same index that showEnvironmentDialog used to
	 * build the entries.
	 */
	private class WebVideoEnvironmentDialogListener extends ShowIntentChoiceDialogListener {
		@Override
		public void onDismiss(ArrayList<ListEntry> list) {
			webVideoEnvironmentTip.setText(AppConfig.videoEnvNames[selected]);
			AppConfig.setWebVideoUrl(AppConfig.videoApiUrls[selected]);
		}
	}
	
	/**
	 * Opens the level dialog for the row whose holder is the clicked view's tag.
	 */
	private class SettingsRowClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			final ItemViewHolder2 holder = (ItemViewHolder2)v.getTag();
			showSharePrivacyDialog(holder);
		}
	}
	
	/**
	 * The key version of the row click: a key-down center or Enter opens the same dialog and is
	 * consumed.
	 */
	private class SettingsRowKeyListener implements View.OnKeyListener {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if(event.getAction() == KeyEvent.ACTION_DOWN &&
					(keyCode == KeyEvent.KEYCODE_DPAD_CENTER
							|| keyCode == KeyEvent.KEYCODE_ENTER)) {
				final ItemViewHolder2 holder = (ItemViewHolder2)v.getTag();
				showSharePrivacyDialog(holder);
				return true;
			}
			return false;
		}
	}

	/**
	 * Focuses the first logging row if any rows were added; it is posted to a Handler, so it runs
	 * after bindLoggingViews returns.
	 */
	private class ScrollFocusRunnable implements Runnable {
		private LinearLayout list;

		public ScrollFocusRunnable(LinearLayout list) {
			this.list = list;
		}

		@Override
		public void run() {
			if (list.getChildCount() > 0) {
				list.getChildAt(0).requestFocus();
			}
		}
	}
	
	/**
	 * Sets multi-rate for types 8 and 4 together from the one switch.
	 */
	private class VisibilityToggleListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			MediaDevice.setMultiRate(8, isChecked);
			MediaDevice.setMultiRate(4, isChecked);
		}
	}

	/**
	 * Moves focus to a touched participant row and returns false so the touch still reaches the
	 * row's click listener.
	 */
	private class FocusOnTouchListener3 implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			v.requestFocusFromTouch();
			return false;
		}
	}

	/**
	 * Shows an error dialog that names the participant through the settings_blocksender_message
	 * format.
	 */
	void showBlockError(MediaShareParticipant participant)
    {
    	Resources res = getResources();
    	String fmt = res.getString(R.string.settings_blocksender_message);
    	String text = String.format(fmt, participant.getDisplayName());
    	AlertDialogFragment.show(res.getString(R.string.settings_error),
    			text, res.getString(R.string.ok), null);
    }

	/**
	 * Checked removes the participant and unchecked sends an invitation; each path has a callback
	 * that re-enables buttonView when the request completes. Callers disable the button first so
	 * it cannot be toggled again while the request runs.
	 */
	void setParticipantBlocked(final MediaShareParticipant participant,
									   CompoundButton buttonView,
									   boolean isChecked) {
        ArrayList<MediaShareParticipant> participants = new ArrayList<MediaShareParticipant>();
        participants.add(participant);
        if(isChecked) {
            MediaItemManager.getInstance().removeParticipants(participants, new ParticipantShareCallback(participant, buttonView));
        } else {
            MediaItemManager.getInstance().sendInvitations(participants, new ParticipantUnshareCallback(participant, buttonView));
		}
	}
	
	/**
	 * Builds one entry per level name and checks entry i when the row's current level equals i +
	 * 2; for example, level 3 checks entry 1. Each entry's value is its index i.
	 */
	private void showSharePrivacyDialog(ItemViewHolder2 holder) {
        List<ListEntry> list = new ArrayList<ListEntry>();
        
		for (int i=0; i<AppLog.levelNames.length; ++i) {
			ListEntry entry = new ListEntry(AppLog.levelNames[i], AppLog.getLevel(holder.detailText) == (i + 2));
			entry.setValue(i);
			list.add(entry);
		}

    	AlertDialogFragment.show(holder.titleText, list, true,
    			new EnvironmentDialogListener(holder));
	}

    /**
     * Applies the pc choice: the inherited selected index picks from pcBitrates, and that bitrate
     * is stored for type 4 and shown as the label.
     */
    @SuppressLint("ValidFragment")
	private class ChoiceDialogSecondListener extends ShowIntentChoiceDialogListener
    {
        @Override
        public void onDismiss(ArrayList<ListEntry> list)
        {
            int tagIndex = selected;
            int bitrate = pcBitrates[tagIndex];
            
            MediaDevice.setMaxBitrate(4, bitrate);
            setPcQualityText(getVideoQualityTitle(pcBitrates[tagIndex]));
        }
    }
    
    /**
     * Applies the realone choice in the same way, storing the bitrate for type 8.
     */
    @SuppressLint("ValidFragment")
	private class ChoiceDialogListener extends ShowIntentChoiceDialogListener
    {
        @Override
        public void onDismiss(ArrayList<ListEntry> list)
        {
            int tagIndex = selected;
            int bitrate = realoneBitrates[tagIndex];
            
            MediaDevice.setMaxBitrate(8, bitrate);
            setRealoneQualityText(getVideoQualityTitle(realoneBitrates[tagIndex]));
        }
    }
    
    /**
     * Passes the chosen profile to TranscodingUpload.scheduleCancel and updates the label from the
     * same array entry.
     */
    @SuppressLint("ValidFragment")
	private class SettingsChoiceDialogListener extends ShowIntentChoiceDialogListener
    {
        @Override
        public void onDismiss(ArrayList<ListEntry> list)
        {
            int tagIndex = selected;
            int profile = uploadProfiles[tagIndex];

            TranscodingUpload.scheduleCancel(profile);
            setUploadQualityText(getUploadProfileTitle(uploadProfiles[tagIndex]));
        }
    }
	
	/**
	 * Disables the box, then blocks or unblocks the participant in its tag according to the new
	 * checked state.
	 */
	private class ParticipantCheckListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			buttonView.setEnabled(false);
			MediaShareParticipant participant =
					(MediaShareParticipant) buttonView.getTag();
			setParticipantBlocked(participant, buttonView, isChecked);
		}
	}
	
	/**
	 * A row click acts on the opposite of the box's current state without toggling the box, so the
	 * box's check stays as it was while the request runs.
	 */
	private class CheckBoxClickListener implements View.OnClickListener {
		private CheckBox box;

		public CheckBoxClickListener(CheckBox box) {
			this.box = box;
		}

		@Override
		public void onClick(View v) {
			box.setEnabled(false);
			MediaShareParticipant participant =
					(MediaShareParticipant) box.getTag();
			setParticipantBlocked(participant, box, !box.isChecked());
		}
	}
	
	/**
	 * Enter or center on the item toggles the box through performClick, which in turn fires
	 * ParticipantCheckListener.
	 */
	private class CheckBoxKeyListener implements View.OnKeyListener {
		private CheckBox box;

		public CheckBoxKeyListener(CheckBox box) {
			this.box = box;
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if(event.getAction() == KeyEvent.ACTION_DOWN &&
					(keyCode == KeyEvent.KEYCODE_DPAD_CENTER
							|| keyCode == KeyEvent.KEYCODE_ENTER)) {
				box.performClick();
				return true;
			}

			return false;
		}
	}

	/**
	 * Adds one row per participant showing the name, an avatar placeholder and the image URL. The
	 * checkbox starts checked when the status is 2 and carries the participant as its tag for the
	 * listeners.
	 */
	void addParticipantRows(List<MediaShareParticipant> participants)
	{
		for(final MediaShareParticipant participant:participants) {
			View view = inflater.inflate(R.layout.settings_privacy_list_item, null);
			view.setFocusableInTouchMode(true);
			View privacyItem = view.findViewById(R.id.privacy_item);
			TextView title = (TextView)view.findViewById(R.id.title);
			title.setText(participant.getDisplayName());
			ImageView image = (ImageView)view.findViewById(R.id.image);
			image.setVisibility(View.VISIBLE);
			image.setPlaceholderImage(ParticipantUtils.getAvatarForParticipant(participant));
			image.setImageURL(participant.getImageUrl());

			CheckBox box = (CheckBox)view.findViewById(R.id.check_button);
			box.setTag(participant);
			box.setChecked(participant.getStatus() == 2);
			box.setOnCheckedChangeListener(new ParticipantCheckListener());

			view.setOnClickListener(new CheckBoxClickListener(box));
			view.setOnTouchListener(new FocusOnTouchListener3());
			privacyItem.setOnKeyListener(new CheckBoxKeyListener(box));

			participantsFrame.addView(view);
		}
	}
	
	private class NoOpCheckListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		}
	}

	private class EmptyCheckListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		}
	}
    
    /**
     * Opens terms and privacy from the about page's terms link.
     */
    private class ShareAllClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			AppUtils.showTermsAndPrivacy();
		}
    }
    
    /**
     * Opens help from the about page's help link.
     */
    private class ShareStartClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			AppUtils.showHelp();
		}
    }
    
    /**
     * Posted from onNotification to refresh the storage label.
     */
    private class RefreshRunnable implements Runnable {
		@Override
		public void run() {
			updateStorageText();
		}
    }

    /**
     * Rechecks network availability for the feedback button.
     */
    private class EnableStateRunnable implements Runnable {
		@Override
		public void run() {
			sendFeedbackButton.setEnabled(NetworkMonitor2.getInstance().isNetworkAvailable());
		}
    }
    
	/**
	 * Clears history only when the confirmation is dismissed; hide and cancel are overridden to do
	 * nothing.
	 */
	private class ResetHistoryListener extends ShowIntentChoiceDialogListener {
	    @Override
	    public void onDismiss(ArrayList<ListEntry> list) {
	    	AsyncTaskRunner.getInstance().executeTask(new ClearHistoryTask(), null);
	    }
	
	    @Override
	    public void onHide() {
	    }
	    
	    @Override
	    public void onCancel() {
	    }
	}
    
    /**
     * Deletes MEDIA sharing history through BaseSharer when AsyncTaskRunner runs it.
     */
    private class ClearHistoryTask extends AsyncRunnable {
        @Override
        public void execute() {
        	BaseSharer.deleteHistory(MediaItemType.MEDIA);
        }
    }

	/**
	 * The Switch key listener classes differ only in the keys they accept. This one and the Pad,
	 * Ok, Select and Enter variants take center or Enter; Dpad takes left or right, Confirm only
	 * Enter, and Media fast-forward or rewind. Each consumes key-down of its keys and clicks its
	 * switch, which fires the switch's change listener.
	 */
	private class SwitchCenterKeyListener implements View.OnKeyListener {
		private Switch buttonSwitch;

		public SwitchCenterKeyListener(Switch buttonSwitch) {
			this.buttonSwitch = buttonSwitch;
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if(event.getAction() == KeyEvent.ACTION_DOWN &&
					(keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
							keyCode == KeyEvent.KEYCODE_ENTER)) {
				buttonSwitch.performClick();
				return true;
			}
			else {
				return false;
			}
		}
	}

	private class SwitchPadKeyListener implements View.OnKeyListener {
		private Switch buttonSwitch;

		public SwitchPadKeyListener(Switch buttonSwitch) {
			this.buttonSwitch = buttonSwitch;
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if(event.getAction() == KeyEvent.ACTION_DOWN &&
					(keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
							keyCode == KeyEvent.KEYCODE_ENTER)) {
				buttonSwitch.performClick();
				return true;
			}
			else {
				return false;
			}
		}
	}

	private class SwitchOkKeyListener implements View.OnKeyListener {
		private Switch buttonSwitch;

		public SwitchOkKeyListener(Switch buttonSwitch) {
			this.buttonSwitch = buttonSwitch;
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if(event.getAction() == KeyEvent.ACTION_DOWN &&
					(keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
							keyCode == KeyEvent.KEYCODE_ENTER)) {
				buttonSwitch.performClick();
				return true;
			}
			else {
				return false;
			}
		}
	}

	private class SwitchSelectKeyListener implements View.OnKeyListener {
		private Switch buttonSwitch;

		public SwitchSelectKeyListener(Switch buttonSwitch) {
			this.buttonSwitch = buttonSwitch;
		}

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if(event.getAction() == KeyEvent.ACTION_DOWN &&
					(keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
							keyCode == KeyEvent.KEYCODE_ENTER)) {
				buttonSwitch.performClick();
				return true;
			}
			else {
				return false;
			}
		}
	}
	
	/**
	 * Only left or right toggles, so center or Enter on this row falls through to default
	 * handling.
	 */
	private class SwitchDpadKeyListener implements View.OnKeyListener {
		private Switch buttonSwitch;
		
		public SwitchDpadKeyListener(Switch buttonSwitch) {
			this.buttonSwitch = buttonSwitch;
		}
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if(event.getAction() == KeyEvent.ACTION_DOWN &&
					(keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
							keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
				buttonSwitch.performClick();
				return true;
			}
			else {
				return false;
			}
		}
	}
	
	private class SwitchEnterKeyListener implements View.OnKeyListener {
		private Switch buttonSwitch;
		
		public SwitchEnterKeyListener(Switch buttonSwitch) {
			this.buttonSwitch = buttonSwitch;
		}
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if(event.getAction() == KeyEvent.ACTION_DOWN &&
					(keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
							keyCode == KeyEvent.KEYCODE_ENTER)) {
				buttonSwitch.performClick();
				return true;
			}
			else {
				return false;
			}
		}
	}
	
	/**
	 * Only Enter toggles, not the D-pad center.
	 */
	private class SwitchConfirmKeyListener implements View.OnKeyListener {
		private Switch buttonSwitch;
		
		public SwitchConfirmKeyListener(Switch buttonSwitch) {
			this.buttonSwitch = buttonSwitch;
		}
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
				buttonSwitch.performClick();
				return true;
			}
			else {
				return false;
			}
		}
	}
	
	/**
	 * Stores the quick share preference that bindVideoQualityViews reads with a default of true.
	 */
	private class QuickShareCheckListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			AppUtils.setBooleanPreference("quickshare_enabled", isChecked);
		}
	}
	
	/**
	 * Only fast-forward and rewind keys toggle this switch.
	 */
	private class SwitchMediaKeyListener implements View.OnKeyListener {
		private Switch buttonSwitch;
		
		public SwitchMediaKeyListener(Switch buttonSwitch) {
			this.buttonSwitch = buttonSwitch;
		}
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if(event.getAction() == KeyEvent.ACTION_DOWN && 
					(keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND)) {
				buttonSwitch.performClick();
				return true;
			}
			else {
				return false;
			}
		}
	}
	
	/**
	 * On restarts the media server and off stops it.
	 */
	protected class SyncCheckListener implements CompoundButton.OnCheckedChangeListener {
		public SyncCheckListener() {
		}
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked)
				MediaServer.obtainInstance().restartServer();
			else
				MediaServer.obtainInstance().stopServer();
		}
	}
	
	/**
	 * Forwards the background transfer flag to TransferManager.
	 */
	private class PlaybackCheckListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			TransferManager.getInstance().setBackgroundTransfersEnabled(isChecked);
		}
	}
	
	/**
	 * Stores the preference that bindNetworkViews reads with a default of true.
	 */
	private class NotifyInterruptedListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			AppUtils.setBooleanPreference("notify_when_interrupted", isChecked);
		}
	}
	
	/**
	 * Pushes a speed test page whose completion callback pops it again; the lambda returns
	 * Unit.INSTANCE because the callback is a Kotlin function type. Nothing happens when there is
	 * no navigation parent.
	 */
	private class SpeedTestClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
        	NavigationFragment fragment = getNavigationParent();
        	if (fragment != null) {
        		fragment.pushFragment(new SpeedTestFragment(url -> {
					fragment.popFragment(false);
					return Unit.INSTANCE;
				}), true);
        	}
		}
    }
	
	/**
	 * Stores the compatibility preference from the switch's current state.
	 */
	private class ChromecastCompatibilityListener implements CompoundButton.OnCheckedChangeListener {
		private Switch buttonSwitch;
		public ChromecastCompatibilityListener(Switch buttonSwitch) {
			this.buttonSwitch = buttonSwitch;
		}
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			AppUtils.setBooleanPreference("chromecast_compatibility", buttonSwitch.isChecked());
		}
	}

	/**
	 * Maps the first entry's value to an option: 1 is LIKE, 2 DO_NOT_LIKE and 3 NEED_HELP, and any
	 * other value keeps the NEED_HELP default. It then shows the text input page for that option.
	 */
	private class ReviewListenerImpl extends ShowIntentChoiceDialogListener {
		NavigationFragment fragment;

		ReviewListenerImpl(NavigationFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onDismiss(ArrayList<ListEntry> list) {
			FeedbackOption option = FeedbackOption.NEED_HELP;
			switch (list.get(0).getValue()) {
			case 1:
				option = FeedbackOption.LIKE;
				break;
			case 2: 
				option = FeedbackOption.DO_NOT_LIKE;
				break;
			case 3:
				option = FeedbackOption.NEED_HELP;
				break;
			}
			
			showFeedbackDialog(option, fragment);
		}

		@Override
		public void onHide() { }

		@Override
		public void onCancel() { }
	}
	
	/**
	 * Submits only successful input; an unsuccessful result sends nothing.
	 */
	private class TextInputCallback implements DequeItem<Result<String>> {
		private FeedbackOption option;
		
        public TextInputCallback(FeedbackOption option) {
			this.option = option;
		}

		@Override
        public void onResult(Result<String> result) {
            if (result.success()) {
                submitFeedback(option, result.data());
            }
        }
    }
	
	/**
	 * Posts the ticket and discards the response; JSON and I/O failures are printed and dropped,
	 * so the user sees no report either way.
	 */
	private class FeedbackTicketTask extends AsyncTask<Void, Void, Void> {
		private FeedbackOption option;
        private String response;

		public FeedbackTicketTask(FeedbackOption option, String response) {
			this.option = option;
			this.response = response;
		}

		@Override
        protected Void doInBackground(Void... params) {
            // An option with no endpoint gives an empty URL here.
            HttpPost httpPost = new HttpPost(feedbackUrl(option));
            
            try {
                // build the ticket body as JSON so user text is escaped
                JSONObject comment = new JSONObject();
                comment.put("body", response);
                JSONObject ticket = new JSONObject();
                ticket.put("subject", getFeedbackSubject(option));
                ticket.put("comment", comment);
                // The resulting body has the shape ticket containing subject and a comment object
                // whose body is the user's text.
                JSONObject content = new JSONObject();
                content.put("ticket", ticket);

                StringEntity entity = new StringEntity(content.toString(), "UTF8");
                entity.setContentType("application/json");
                httpPost.setEntity(entity);
                httpPost.addHeader("Content-Type", "application/json;charset=utf-8");
                // A new client is used for each ticket, and its connection manager is shut down in
                // finally whether execute returns or throws.
                DefaultHttpClient httpClient = new DefaultHttpClient();
                try {
                    httpClient.execute(httpPost);
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }
	
	/**
	 * Shows either the participant list or the no-participants overlay once the request answers.
	 */
	private class ParticipantsLoadCallback implements UiCallback<List<MediaShareParticipant>> {
		private FadingProgressBar progressBar;
		private View dataFrame;
		private View noCloudFrame;
		private View noPartsFrame;
		private View loadingFrame;

		public ParticipantsLoadCallback(FadingProgressBar progressBar,
										View dataFrame,
										View noCloudFrame,
										View noPartsFrame,
										View loadingFrame) {
			super();
			this.progressBar = progressBar;
			this.dataFrame = dataFrame;
			this.noCloudFrame = noCloudFrame;
			this.noPartsFrame = noPartsFrame;
			this.loadingFrame = loadingFrame;
		}

		@Override
		public void onUiCallback(List<MediaShareParticipant> result) {
			progressBar.hide();

			// A null result and an empty list both show the no-participants overlay; the loading
			// frame is hidden only when participants exist.
			if (result == null) {
				dataFrame.setVisibility(View.GONE);
				noCloudFrame.setVisibility(View.GONE);
				noPartsFrame.setVisibility(View.VISIBLE);
			} else if (result.size() == 0) {
				dataFrame.setVisibility(View.GONE);
				noCloudFrame.setVisibility(View.GONE);
				noPartsFrame.setVisibility(View.VISIBLE);
			} else {
				dataFrame.setVisibility(View.VISIBLE);
				noCloudFrame.setVisibility(View.GONE);
				noPartsFrame.setVisibility(View.GONE);
				loadingFrame.setVisibility(View.GONE);

				addParticipantRows(result);

				// set initial focus
				dataFrame.requestFocus();
			}
		}
	}
	
	/**
	 * Completion handler for sendInvitations, used when a box is unchecked.
	 */
	private class ParticipantUnshareCallback implements UiCallback<String>, OperationCallback {
		private MediaShareParticipant participant;
		private CompoundButton buttonView;

		public ParticipantUnshareCallback(MediaShareParticipant participant, CompoundButton buttonView) {
			super();
			this.participant = participant;
			this.buttonView = buttonView;
		}

		/** The device's answer, handed to onUiCallback on the main thread: the error text, null on success. */
		@Override
		public void onComplete(MediaDevice mediaDevice, final Exception exception) {
			postToApp(new Runnable() {
				@Override
				public void run() {
					// String.valueOf turns a null message into the text null, so any exception
					// gives a non-null result and shows the error.
					onUiCallback(exception == null ? null : String.valueOf(exception.getMessage()));
				}
			});
		}

		@Override
		public void onUiCallback(String result) {
			if (result != null) {
				showBlockError(participant);
			}
			buttonView.setEnabled(true);
		}
	}
	
	/**
	 * Completion handler for removeParticipants, used when a box is checked.
	 */
	private class ParticipantShareCallback implements UiCallback<Boolean>, OperationCallback {
		private MediaShareParticipant participant;
		private CompoundButton buttonView;

		public ParticipantShareCallback(MediaShareParticipant participant, CompoundButton buttonView) {
			super();
			this.participant = participant;
			this.buttonView = buttonView;
		}

		/** The device's answer, handed to onUiCallback on the main thread: true on success. */
		@Override
		public void onComplete(MediaDevice mediaDevice, final Exception exception) {
			postToApp(new Runnable() {
				@Override
				public void run() {
					// Passes true when no exception occurred.
					onUiCallback(exception == null);
				}
			});
		}

		@Override
		public void onUiCallback(Boolean result) {
			// On false the block error is shown; the button is re-enabled in either case.
			if (!result) {
				showBlockError(participant);
			}
			buttonView.setEnabled(true);
		}
	}
}
