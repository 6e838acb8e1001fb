/*
 * Builds the voice-changer screen: a five-page carousel of voice presets, three sliders for tempo,
 * pitch and rate, and record, play and save buttons. Choosing a page copies that preset into the
 * tempo, pitch and rate fields, and moving a slider overwrites one field; updateLabels then pushes
 * the fields back to the labels and bars. Recording and playback go through the shared
 * VoiceRecorder instance. The recording and playing flags keep the buttons from overlapping, and
 * playback receives the field values as offsets from the defaults. On each resume, new clipboard
 * text can be offered for speech synthesis through a confirmation dialog.
 */
package org.norletra.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mytech.funnybsq.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.norletra.activitis.MainActivity;
import org.norletra.callback.MainCallback;
import org.norletra.model.VoicePreset;
import org.norletra.speech.ClipboardHelper;
import org.norletra.speech.SpeechSynthesis;
import org.norletra.voice.NetworkUtils;
import org.norletra.voice.VoiceRecorder;
import org.norletra.voice.WeChatShare;

public class DesignFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, VoiceRecorder.PlaybackCallback{

    /**
     * Slider maximums; each slider starts at zero, so tempo and rate run from 0 to 150 and pitch
     * from 0 to 24.
     */
    private static final int MAX_TEMPO   = 150;
    private static final int MAX_PITCH   = 24;
    private static final int MAX_RATE    = 150;


    /**
     * Neutral positions that playback subtracts, so a field at its default sends an offset of 0;
     * pitch 18 sends +6 and pitch 0 sends -12.
     */
    private static final int DEFAULT_TEMPO   = 50;
    private static final int DEFAULT_PITCH   = 12;
    private static final int DEFAULT_RATE    = 50;


    /**
     * Recording blocks play and save, and playing blocks starting a recording.
     */
    private boolean recording = false;
    private boolean playing   = false;


    /**
     * Raw slider values, not offsets. They start as tempo 50, pitch 4 and rate 50, and are
     * replaced whenever a page is selected or a bar moves.
     */
    private float tempo = DEFAULT_TEMPO;
    private float  pitch  = 4;
    private float  rate  = DEFAULT_RATE;


    ImageView recordButton;
    TextView recordText;
    ImageView playButton;

    private SeekBar tempoBar;
    private SeekBar pitchBar;
    private SeekBar rateBar;


    private TextView tempoText;
    private TextView pitchText;
    private TextView rateText;



    ImageView saveButton;

    private MainCallback callback;

    LinearLayout container;
    ViewPager viewPager;
    List<View>   guidePages = new ArrayList<>();

    private RelativeLayout adLayout;
    private ImageView      adIcon;

    ImageView  leftButton;
    ImageView rightButton;

    /**
     * Parallel arrays indexed by page position 0 to 4; the names also label saved recordings
     * through selectedPresetName.
     */
    String[] presetNames = {"男孩", "女孩", "普通", "机械1", "机械2"};
    int[] presetIcons={
            R.drawable.ic_boy,
            R.drawable.ic_girl,
            R.drawable.ic_normal,
            R.drawable.ic_robot,
            R.drawable.ic_robot,
    };


    /**
     * Page currently shown. lastPlayedPreset follows it only when playback starts successfully, so
     * a save is named after the voice last heard.
     */
    int currentPreset = 0;

    int lastPlayedPreset = 0;

    private SpeechSynthesis synthesizer;
    private AlertDialog     speakDialog;

    ImageView      playIcon;


    /**
     * Looks up the widgets and wires their listeners. guidePages must already be filled, because
     * the adapter installed here reads its page count from that list.
     */
    private void bindViews(View view){

        recordButton     = (ImageView) view.findViewById(R.id.id_record);
        recordText       = (TextView) view.findViewById(R.id.id_record_text);
        playButton       = (ImageView) view.findViewById(R.id.id_play);

        tempoBar         = createSeekBar(R.id.tempoBar,view);
        pitchBar         = createSeekBar(R.id.pitchBar,view);
        rateBar          = createSeekBar(R.id.rateBar,view);


        tempoText        = (TextView) view.findViewById(R.id.id_tempotv);
        pitchText        = (TextView) view.findViewById(R.id.id_pitchtv);
        rateText         = (TextView) view.findViewById(R.id.id_ratetv);


        saveButton       = (ImageView) view.findViewById(R.id.id_save);

        // Uses touch rather than click, so recording toggles the moment the finger goes down.
        recordButton.setOnTouchListener(this);
        playButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);


        container    = (LinearLayout)view.findViewById(R.id.container);
        viewPager    = (ViewPager)view.findViewById(R.id.viewpager);

        // Keeps up to three pages on either side of the current one attached instead of destroying
        // them.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setPageMargin(10);

        viewPager.setAdapter(new GuidePagerAdapter());

        leftButton = (ImageView)view.findViewById(R.id.id_left);
        rightButton = (ImageView)view.findViewById(R.id.id_right);

        rightButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);

        // Same view as playButton, since both use the id_play id; onPlaybackComplete resets its
        // icon through this field.
        playIcon    = (ImageView)view.findViewById(R.id.id_play);

        bindAdViews(view);
    }

    private void bindAdViews(View view) {

        adLayout = (RelativeLayout)view.findViewById(R.id.iconAdLayout);
        adIcon = (ImageView) view.findViewById(R.id.iconAd);
        // Logs an analytics event and copies the promotional text to the clipboard. The other app
        // is launched only when the copy succeeded.
        adIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getContext(),"click");
                String alipayMessage= "快来领支付宝红包！人人可领，天天可领！复制此消息，打开最新版支付宝就能领取！REFERRAL_CODE";
                boolean copied=ClipboardHelper.setClipboardText(getContext(), alipayMessage);
                if(copied){
                    openAlipay();
                } else {
                    Toast.makeText(getContext(), "哎呀,出错了,请稍后再试...", Toast.LENGTH_LONG).show();
                }

            }
        });

        ImageView closeButton = (ImageView)view.findViewById(R.id.icon_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the ad only for the lifetime of this view.
                adLayout.setVisibility(View.GONE);
            }
        });


    }



    /**
     * Returns true when the launch went through. getLaunchIntentForPackage returns null for an app
     * that is not installed, so addFlags then throws and the catch shows the install hint instead.
     */
    private boolean openAlipay() {

        boolean launched;

        try {
            PackageManager pm = getContext().getApplicationContext().getPackageManager();
            String pkgName = "com.eg.android.AlipayGphone";
            Intent intent = pm.getLaunchIntentForPackage(pkgName);
            // Opens the app in its own task rather than on top of this activity's stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            launched = true;

        } catch (Exception e) {
            launched = false;
            e.printStackTrace();
            Toast.makeText(getContext(), "此功能需要先安装支付宝客户端哦...", Toast.LENGTH_LONG).show();
        }

        return launched;
    }



    /**
     * Registers this fragment for playback-complete events and connects the pager. It must run
     * after bindViews, because it uses container and viewPager.
     */
    private void setupListeners(){

        // receive playback completion callbacks
        VoiceRecorder.setPlaybackCallback(this);

        // Forwards every touch on the container to the pager, so swipes that land on the container
        // rather than the pager still change page.
        container.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return viewPager.dispatchTouchEvent(event);
            }
        });


        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Redraws on each scroll step, so partly visible side pages update while the pager
                // moves.
                if(viewPager!=null){
                    viewPager.invalidate();
                }
            }

            @Override
            public void onPageSelected(int position) {
                // The defaults only survive for a position outside 0 to 4, which the five-page
                // adapter never produces.
                float tempo = DEFAULT_TEMPO;
                float pitch = DEFAULT_PITCH;
                float rate  = DEFAULT_RATE;

                switch (position){

                    case 0:
                        tempo = VoicePreset.boy.tempo;
                        pitch = VoicePreset.boy.pitch;
                        rate  = VoicePreset.boy.rate;

                        break;

                    case 1:
                        tempo = VoicePreset.girl.tempo;
                        pitch = VoicePreset.girl.pitch;
                        rate  = VoicePreset.girl.rate;

                        break;

                    case 2:
                        tempo = VoicePreset.normal.tempo;
                        pitch = VoicePreset.normal.pitch;
                        rate  = VoicePreset.normal.rate;

                        break;

                    case 3:
                        tempo = VoicePreset.robot1.tempo;
                        pitch = VoicePreset.robot1.pitch;
                        rate  = VoicePreset.robot1.rate;

                        break;

                    case 4:
                        tempo = VoicePreset.robot2.tempo;
                        pitch = VoicePreset.robot2.pitch;
                        rate  = VoicePreset.robot2.rate;

                        break;
                }

                // The local copies shadow the fields, so the qualified form is needed to store
                // them. For example, selecting page 1 sets pitch 18, and updateLabels then moves
                // the pitch bar to 18.
                DesignFragment.this.tempo = tempo;
                DesignFragment.this.pitch = pitch;
                DesignFragment.this.rate  = rate;
                currentPreset = position;

                updateLabels();
            }
        });
    }


    /**
     * Shows at most one dialog at a time; while one is already showing, a further call does
     * nothing.
     */
    private void showSpeakDialog(final Context context, final String content) {
        if (speakDialog == null || !speakDialog.isShowing()) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            dialogBuilder.setMessage("检测到您的剪切板有新文字内容，需要转换成语音吗？");
            dialogBuilder.setTitle("文字转语音");
            dialogBuilder.setPositiveButton("确认", null);
            dialogBuilder.setNegativeButton("取消",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            speakDialog = dialogBuilder.create();
            speakDialog.show();
            // Set on the shown button, which unlike the builder's listener does not close the
            // dialog by itself.
            speakDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            // Without a network the dialog stays open and the synthesizer is
                            // marked to reinitialise, so the user can retry once connected.
                            if(!NetworkUtils.isNetworkAvailable(context)){
                                Toast.makeText(context, "此功能需要联网，请连接网络后重试", Toast.LENGTH_LONG).show();
                                synthesizer.markForReinit();
                            }else{
                                // The cast assumes the host is MainActivity. Only when its current
                                // tab is 1 is the activity asked to handle playback, and this
                                // happens before synthesis begins.
                                if(((MainActivity)getActivity()).getCurrentTab()==1){
                                    callback.onPlaybackRequested();
                                }
                                if(synthesizer!=null){
                                    synthesizer.startSynthesis(context, content);
                                }
                                speakDialog.dismiss();
                            }
                        }
                    });
        }
    }

    /**
     * Runs on every resume. Empty clipboard text, or text the synthesizer does not report as
     * changed, shows no dialog.
     */
    private void checkClipboard() {
        String text = ClipboardHelper.getClipboardText(getContext());
        Log.i("WXtts", " == getClipBoardHasContent text == "+text);
        if (!TextUtils.isEmpty(text) && synthesizer.isTextChanged(text)) {
            showSpeakDialog(getContext(), text);
        }
    }


    // 使用PagerAdapter
    private class GuidePagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaches the view only; it stays in guidePages and is re-added by instantiateItem
            // when the page comes back.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return guidePages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(guidePages.get(position));
            return guidePages.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // The key returned by instantiateItem is the page view itself, so an identity
            // comparison is enough.
            return view == obj;
        }
    }

    /**
     * Uses lastPlayedPreset rather than the visible page. If the user plays on page 1, swipes to
     * page 3 and then saves, the name is presetNames[1].
     */
    private String selectedPresetName(){
        return presetNames[lastPlayedPreset];
    }

    /**
     * Does nothing while playing. Stopping a recording immediately plays it back by simulating a
     * tap on the play button.
     */
    private void toggleRecording(){
        if(!playing){
            if(!recording){
                recording = true;
                VoiceRecorder.getInstance(getActivity()).startRecording();
                recordButton.setImageResource(R.drawable.ic_stop);
                recordText.setText("停止");
            } else {
                // The flag is cleared before performClick; otherwise onClick would still see a
                // recording and show the in-progress toast instead of playing.
                recording = false;
                VoiceRecorder.getInstance(getActivity()).stopRecording();
                recordButton.setImageResource(R.drawable.ic_record);
                recordText.setText("录音");

                playButton.performClick();
            }

        }

    }

    /**
     * Finds a bar and applies the range and default matching its id; a bar whose id is not listed
     * keeps the layout's values.
     */
    private SeekBar createSeekBar(int id, View parentView){

        SeekBar seekBar = (SeekBar)parentView.findViewById(id);

        switch (id){

            case R.id.tempoBar:
                seekBar.setMax(MAX_TEMPO);
                seekBar.setProgress(DEFAULT_TEMPO);
                break;

            case R.id.pitchBar:
                seekBar.setMax(MAX_PITCH);
                seekBar.setProgress(DEFAULT_PITCH);
                break;


            case R.id.rateBar:
                seekBar.setMax(MAX_RATE);
                seekBar.setProgress(DEFAULT_RATE);
                break;

        }

        // Registered after setProgress, so the defaults set above do not reach onProgressChanged;
        // later programmatic changes from updateLabels do.
        seekBar.setOnSeekBarChangeListener(this);

        return seekBar;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_design, container, false);



        // Five pages, matching presetNames and presetIcons; a larger count would overrun those
        // arrays. A recreated view starts from an empty list.
        guidePages.clear();
        for(int i=0;i<5;i++) {
            View child = inflater.inflate(R.layout.guide_item, null);
            ImageView imgView  = (ImageView) child.findViewById(R.id.id_img);
            TextView  titleView = (TextView) child.findViewById(R.id.id_title);
            imgView.setImageResource(presetIcons[i]);
            titleView.setText(presetNames[i]);

            guidePages.add(child);
        }

        // Pages are built first because bindViews installs the adapter. The listeners need the
        // bound views, and updateLabels needs the bars and labels.
        bindViews(view);
        setupListeners();
        updateLabels();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must implement MainCallback, or this cast throws.
        callback = (MainCallback)getActivity();
        // The returned instance is not kept; each later use fetches it again through getInstance.
        VoiceRecorder.getInstance(getActivity());
        synthesizer = new SpeechSynthesis(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the synthesizer created in onCreate.
        synthesizer.destroy();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){


            case R.id.id_play:

                // While recording, a tap on play only shows a toast.
                if(recording){
                    Toast.makeText(getActivity(),"正在录音中",Toast.LENGTH_SHORT).show();
                }else {
                    if(playing){
                        stopPlayback();

                    }else {
                        // Sends offsets, not raw values: tempo 50, pitch 18 and rate 50 (the girl
                        // preset) go out as 0, 6 and 0. The icon, flag and lastPlayedPreset change
                        // only when playback actually starts.
                        if(VoiceRecorder.getInstance(getActivity()).playRecording(tempo - DEFAULT_TEMPO, pitch - DEFAULT_PITCH, rate - DEFAULT_RATE)){
                            ((ImageView)v).setImageResource(R.drawable.ic_pause);
                            playing = true;
                            lastPlayedPreset = currentPreset;
                        }
                    }
                }


                break;

            case R.id.id_save:
                if(recording){
                    Toast.makeText(getActivity(),"正在录音中",Toast.LENGTH_SHORT).show();
                }else {
                    // On a null result the save is handed to the activity through onSaveRequested.
                    // Otherwise the returned path is shared, or, when the sharing app is missing,
                    // the history tab is shown.
                    String renamedRecording = VoiceRecorder.getInstance(getActivity()).renameRecording(selectedPresetName());
                    if(renamedRecording!=null){
                        if(WeChatShare.getInstance(getActivity()).isWeChatInstalled()){
                            WeChatShare.getInstance(getActivity()).shareFile(1, renamedRecording);
                        }else {
                            Toast.makeText(getContext(), "您还未安装微信客户端，无法进行分享", Toast.LENGTH_LONG).show();

                            ((MainActivity)getActivity()).showHistoryTab();
                        }
                    }else{
                        callback.onSaveRequested();
                    }
                }



                break;

            case R.id.id_left:
                // Only moves the pager; currentPreset and the fields change in onPageSelected. The
                // bounds 0 and 4 match the five pages.
                if(currentPreset>0){
                    viewPager.setCurrentItem(currentPreset - 1);
                }

                break;

            case R.id.id_right:
                if(currentPreset<4){
                    viewPager.setCurrentItem(currentPreset+1);
                }

                break;
        }
    }



    /**
     * Same as tapping play, so it starts or stops playback depending on the playing flag.
     */
    public void triggerPlay(){
        playButton.performClick();
    }

    /**
     * Does nothing unless playing. After stopping the recorder it resets the icon and flag itself
     * through onPlaybackComplete.
     */
    public void stopPlayback(){

        if(playing){
            VoiceRecorder.stopPlayback();
            onPlaybackComplete();
        }
    }


    /**
     * Moving a bar here calls onProgressChanged, which calls this method again. The recursion ends
     * because the bar already holds the value, so the second setProgress reports no change.
     * Fractional field values are truncated on the bars.
     */
    public void updateLabels(){
        tempoText.setText(getString(R.string.tempo)+" ("+tempo+")");
        pitchText.setText(getString(R.string.pitch)+" ("+pitch+")");
        rateText.setText(getString(R.string.rate)+" ("+rate+")");

        tempoBar.setProgress((int)tempo);
        pitchBar.setProgress((int)pitch);
        rateBar.setProgress((int)rate);
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Reacts to user drags and to setProgress from updateLabels alike, since fromUser is not
        // checked.
        if(seekBar.equals(rateBar)){
            this.rate = progress;
        }else if(seekBar.equals(tempoBar)){
            this.tempo =progress;
        }else if(seekBar.equals(pitchBar)){
            this.pitch = progress;
        }

        updateLabels();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Only the record button is handled. Returning true for it consumes the whole gesture, so
        // later events of that gesture keep coming to this listener.
        boolean ret = false;

        switch (v.getId()){

            case R.id.id_record:

                int action = event.getAction();
                switch (action){
                    case MotionEvent.ACTION_DOWN:
                        // Toggling on ACTION_DOWN alone means each press starts or stops recording
                        // once; move and up events are ignored.
                        toggleRecording();
                        break;
                }

                ret = true;

                break;

        }

        return ret;
    }

    @Override
    public void onPlaybackComplete() {
        // Called by the recorder when playback ends, through the callback registered in
        // setupListeners, and also by stopPlayback.
        playIcon.setImageResource(R.drawable.ic_play);
        playing = false;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Checked on every resume, so returning from another app with copied text can open the
        // speech dialog.
        checkClipboard();
    }
}
