/*
 * Lists the .wav and .mp3 files found under a folder named after the app's package on external
 * storage, newest first, and plays them from the list. A scan runs on a single-thread executor and
 * fills the copy-on-write list scannedFiles. It then messages the main-thread handler, which
 * copies the result into allFiles, the list the adapter shows. The loading flag, set by startScan
 * and cleared by the handler, keeps a second scan and progress dialog from starting while one is
 * running. A scan starts with each new view and again on each resume once the previous one is
 * done.
 */
package org.norletra.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mytech.funnybsq.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.norletra.adapter.SoundListAdapter;
import org.norletra.callback.MainCallback;
import org.norletra.model.AudioFile;

public class MyVoiceFragment extends Fragment implements  View.OnClickListener {
    /**
     * Folder to scan, ending in a slash; set in onCreate.
     */
    String            rootPath;
    SoundListAdapter  fileAdapter;
    /**
     * Backing list handed to the adapter; only the handler, on the main thread, changes its
     * contents.
     */
    List<AudioFile> allFiles;
    /**
     * Written by the worker thread during a scan and read by the handler afterwards.
     */
    List<AudioFile>   scannedFiles;

    ProgressDialog       progressDialog;
    ListView             listView;
    Toolbar              toolbar;
    FloatingActionButton shuffleButton;

    View             emptyView;

    private MainCallback     callback;
    private ExecutorService  executor;

    /**
     * True from startScan until the handler finishes.
     */
    private boolean loading = false;

    private void initViews(View v) {

        emptyView    = v.findViewById(R.id.empty);

        listView      = (ListView) v.findViewById(R.id.id_listview);
        toolbar       = (Toolbar) v.findViewById(R.id.id_toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.myvoice));

        shuffleButton = (FloatingActionButton)v.findViewById(R.id.shuffle);
        shuffleButton.setOnClickListener(this);

        setHasOptionsMenu(true);
        scannedFiles = new CopyOnWriteArrayList<>();
        allFiles = new ArrayList<>();
        fileAdapter = new SoundListAdapter(getActivity(), allFiles);
        listView.setAdapter(fileAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A value of -1 means nothing was playing, so any tapped row starts. Tapping the
                // row that is playing only stops it, while tapping another row stops the current
                // one and plays the new one.
                int oldPos = -1;

                if(fileAdapter.isPlaying()){
                    oldPos = fileAdapter.getPlayingPosition();
                    fileAdapter.stop();
                }

                if(oldPos!=position){
                    fileAdapter.play(position);
                }
            }

        });



    }

    /**
     * Runs on the main thread after a scan; an empty result clears the list and shows the empty
     * view.
     */
    Handler handler = new Handler() {
        // Always dismisses the progress dialog first and clears loading last, so refreshIfIdle can
        // start another scan afterwards.
        @Override
        public void handleMessage(Message msg) {

            progressDialog.dismiss();

            if(scannedFiles.size()>0){
                allFiles.clear();
                allFiles.addAll(scannedFiles);

                fileAdapter.setVoices(allFiles);
                fileAdapter.notifyDataSetChanged();
            }else{
                allFiles.clear();
                fileAdapter.notifyDataSetChanged();
                listView.setEmptyView(emptyView);
            }

            loading = false;
        }
    };

    /**
     * Recursively collects audio files from folder into files, then sorts files newest first.
     * Matches are added inside the filter's accept, and the array listFiles returns is not used.
     */
    private void scanDirectory(final List<AudioFile> files, File folder){

        Log.e("filename",folder.getName());

        folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {

                boolean ret = true;

                String filename = f.getName();
                // The names input.wav and output.wav are skipped whatever the case of their
                // letters.
                if(!filename.equalsIgnoreCase("input.wav") && !filename.equalsIgnoreCase("output.wav")){

                    //1.判断是文件后缀(wav,mp3),2.判断是目录
                    int dot;
                    // The extension starts at the first dot, so song.wav matches, but a.b.wav
                    // yields .b.wav and is skipped. Names without a dot are descended into when
                    // they are directories.
                    if((dot=filename.indexOf('.'))!=-1){
                        String extension = filename.substring(dot);
                        if(extension.equalsIgnoreCase(".wav")||extension.equalsIgnoreCase(".mp3")){
                            AudioFile audioFile = new AudioFile();
                            audioFile.setPath(f.getAbsolutePath());
                            audioFile.setName(f.getName());
                            audioFile.setLastModified(f.lastModified());
                            audioFile.setLength(f.length());

                            files.add(audioFile);
                        }else{
                            ret = false;
                        }
                    }else{
                        if(f.isDirectory()){
                            scanDirectory(files, f);
                        }
                        ret = false;

                    }

                }else{
                    ret = false;
                }

                return ret;
            }
        });


        // The sort runs on a fixed-size copy, which then replaces the contents of files. It runs
        // again at every level of the recursion, and the top-level call orders the whole result.
        List sorted = Arrays.asList(files.toArray());

        //对集合排序

        Collections.sort(sorted, new Comparator(){

            // Newer files come first: modification times 200 and 100 give -1, so the file with 200
            // sorts ahead. A null entry sorts after any non-null one.
            public int compareAudio(AudioFile file1, AudioFile file2){
                int ret = 1;//按修改时间降序
                if(file1!=null){
                    if(file2==null){
                        ret = -1;
                    }else{
                        if(file1.getLastModified()>file2.getLastModified()){
                            ret = -1;
                        }else if(file1.getLastModified()==file2.getLastModified()){
                            ret = 0;
                        }
                    }
                }

                return ret;
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareAudio((AudioFile)o1, (AudioFile)o2);
            }
        });




        files.clear();
        files.addAll(sorted);

    }

    private void startScan(){

        // Set before the work is queued, so a resume during the scan does not start another one.
        loading = true;

        progressDialog = ProgressDialog.show(getActivity(), "提示", "搜索声音文件中...");

        if(executor==null){
            executor = Executors.newSingleThreadExecutor();
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor's thread. The list is cleared here rather than by the
                // caller, so each scan starts from empty.
                scannedFiles.clear();
                scanDirectory(scannedFiles, new File(rootPath));
                // The message carries nothing; the handler reads scannedFiles directly.
                handler.sendEmptyMessage(0);
            }
        });

    }

    /**
     * The resume that follows onCreateView usually finds that view's scan still loading and does
     * nothing.
     */
    public void refreshIfIdle(){
        if(!loading){
            startScan();
        }
    }

    /**
     * Lets the activity stop list playback; does nothing when nothing is playing.
     */
    public void stopPlayback(){
        if(fileAdapter.isPlaying()){
            fileAdapter.stop();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){

            // List playback is stopped before the activity is asked to start its own playback, so
            // the two do not overlap.
            case R.id.shuffle:
                if(fileAdapter.isPlaying()){
                    fileAdapter.stop();
                }
                callback.onPlaybackRequested();

                break;

            default:
                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host activity must implement MainCallback, or the cast throws.
        callback =(MainCallback)getActivity();
        executor = Executors.newSingleThreadExecutor();

        // The scanned folder is the external storage root, then the package name, with a trailing
        // slash.
        rootPath    = Environment.getExternalStorageDirectory().getAbsolutePath()+"/";
        rootPath   += getActivity().getPackageName()+"/";
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissed while the window still exists; a scan finishing later finds it closed.
        progressDialog.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Accepts no new scans; a scan already queued or running still completes.
        executor.shutdown();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_myvoice, container, false);

        // The views and adapter must exist before the first scan, because the handler updates
        // them.
        initViews(v);

        startScan();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshIfIdle();
    }
}
