/*
 * Lists recordings with their name and formatted modification date, and gives each row a popup
 * menu to share, play, delete or rename its file. One MediaPlayer serves all rows. play, stop and
 * deleteVoice coordinate through player and playingPosition, which is -1 after stop. Rename and
 * delete change both the file on disk and the shared voices list, then notify the list view. The
 * adapter also handles WeChat SDK responses by toasting a result string.
 */
package org.norletra.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.mytech.funnybsq.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.norletra.model.AudioFile;
import org.norletra.voice.WeChatShare;

public class SoundListAdapter extends BaseAdapter implements IWXAPIEventHandler {


    public final class ViewHolder {
        public TextView titleView;
        public TextView descView;
        public ImageView menuView;
    }

    private static final String tag = SoundListAdapter.class.getSimpleName();

    /**
     * The list passed in is kept by reference, so deleteVoice and renameVoice change the caller's
     * list in place.
     */
    List<AudioFile> voices;

    LayoutInflater inflater;
    Context context;
    /**
     * Formats each row's lastModified milliseconds as local date and time.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");

    private MediaPlayer player;
    /**
     * Row index of the current playback. stop resets it to -1, and it is set only after a
     * successful start.
     */
    private int playingPosition = -1;


    public SoundListAdapter(Context context, List<AudioFile> voices) {
        this.inflater = LayoutInflater.from(context);
        this.voices = voices;
        this.context = context;
    }

    /**
     * getView rebinds this listener every time, so a recycled row's menu acts on the position the
     * row now shows.
     */
    private void setupMenuListener(final ViewHolder holder, final int position) {
        holder.menuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                PopupMenu popup = new PopupMenu(context, view);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.menu_share:
                                shareVoice(position);
                                break;
                            case R.id.menu_play:
                                play(position);
                                break;
                            case R.id.menu_delete:
                                deleteVoice(position);
                                break;
                            case R.id.menu_rename:
                                renameVoice(position);
                                break;
                        }
                        return false;
                    }
                });
                popup.inflate(R.menu.popup_sound);
                popup.show();

            }
        });

    }

    // 分享操作
    private void shareVoice(int position) {
        // getInstance(context) is called before the static shareFile call, which receives the
        // row's file path.
        WeChatShare.getInstance(context);
        WeChatShare.shareFile(1, voices.get(position).getPath());
    }

    private void renameVoice(final int position) {
        final EditText editText = new EditText(context);
        new AlertDialog.Builder(context)
                .setTitle("重命名")
                .setView(editText)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty name is rejected with a toast, and the file and list stay
                        // unchanged.
                        if(editText.getText().toString().equals("")){
                            Toast.makeText(context, "文件名不能为空", Toast.LENGTH_SHORT).show();
                        }else {
                            // The target is <external storage>/<package name>/<name>.wav whatever
                            // the old directory was. For example, typing "a" gives
                            // .../<package>/a.wav.
                            String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";
                            String basePath = rootPath + context.getPackageName() + "/";
                            File f = new File(voices.get(position).getPath());
                            String newPath = basePath + editText.getText().toString() + ".wav";
                            // The model below is updated only once the file has moved.
                            if(!f.renameTo(new File(newPath))){
                                Toast.makeText(context, "重命名失败", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // The stored name is the new file name including its .wav extension.
                            voices.get(position).setName(new File(newPath).getName());
                            // getView formats the modification time as the row's date.
                            voices.get(position).setLastModified(new File(newPath).lastModified());
                            voices.get(position).setPath(newPath);
                            notifyDataSetChanged();
                        }

                    }
                }).setNegativeButton("取消", null).show();

    }


    private void deleteVoice(int position) {
        // Stops whatever is playing, not only this row, before the file and its entry are removed.
        stop();
        File file = new File(voices.get(position).getPath());
        file.delete();
        // Removing the entry shifts later rows up by one. getView rebinds the menu listeners, so
        // each menu follows its new index.
        voices.remove(position);
        notifyDataSetChanged();
    }



    @Override
    public void onReq(BaseReq req) {

    }

    /**
     * Maps the SDK error code to a short result string and shows it as a toast. Codes not listed
     * map to errcode_unknown.
     */
    @Override
    public void onResp(BaseResp resp) {
        Log.v("jdoe", "hello world");

        String result = "";
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                result = "errcode_success";
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = "errcode_cancel";
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = "errcode_deny";
                break;
            default:
                result = "errcode_unknown";
                break;
        }

        Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
    }

    public int getPlayingPosition() {

        return playingPosition;
    }


    /**
     * Asking to play the row already playing does nothing, and asking for a different row stops
     * the current one first. Example: with row 2 playing, play(2) returns, while play(4) stops row
     * 2 and starts row 4.
     */
    public void play(int position){
        if (isPlaying()) {
            if (getPlayingPosition() == position) {
                return;
            } else {
                stop();
            }
        }

        Uri uri = Uri.fromFile(new File(voices.get(position).getPath()));
        // A player that finished on its own is released before it is replaced.
        if (player != null) {
            player.release();
        }
        // MediaPlayer.create prepares the player and returns null on failure. In that case
        // playingPosition is left as it was.
        player = MediaPlayer.create(context, uri);
        if (player == null) {
            Toast.makeText(context, "哎呀～播放出错了呢，请稍后再试...", Toast.LENGTH_SHORT)
                    .show();
            Log.e(tag, " PLAYER IS NULL");
        } else {
            player.start();
            playingPosition = position;
        }

    }

    /**
     * Replaces the list reference without calling notifyDataSetChanged.
     */
    public void setVoices(List<AudioFile> voices){
        this.voices = voices;
    }

    public boolean isPlaying() {
        return ((player != null) && player.isPlaying());
    }

    /**
     * Release and reset happen only while the player is playing; a player that has finished on its
     * own is released by the next play.
     */
    public void stop() {
        if (player != null && player.isPlaying()) {
            player.stop();
            player.release();
            player = null;
            playingPosition = -1;
        }
    }

    @Override
    public int getCount() {
        return voices.size();
    }

    /**
     * Returns the position itself rather than the AudioFile at that position.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Reuses the ViewHolder stored in the view's tag when a row is recycled, and inflates and
        // tags a new row only when convertView is null.
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.list_view, null);
            holder.titleView = (TextView) convertView.findViewById(R.id.voice_title);
            holder.descView = (TextView) convertView.findViewById(R.id.voice_desp);
            holder.menuView = (ImageView) convertView.findViewById(R.id.popup_menu);
            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        holder.titleView.setText(voices.get(position).getName());
        Date date = new Date(voices.get(position).getLastModified());
        holder.descView.setText(dateFormat.format(date));
        setupMenuListener(holder, position);

        return convertView;
    }

}
