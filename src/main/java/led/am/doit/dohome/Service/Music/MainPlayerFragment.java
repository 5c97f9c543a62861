/*
 * The music player page inside MusicActivity: title, artist, time, a seek bar, previous,
 * play-pause and next buttons, and an album image that turns once every 10 seconds. Button presses
 * go to the activity and user seeks go to MusicPlayerManager, while the activity pushes track
 * changes, progress and play state back through the public setters. Views are looked up in
 * onActivityCreated; each setter checks a field set there, so calls made earlier do nothing.
 */
package led.am.doit.dohome.Service.Music;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import led.am.doit.dohome.Fragment.BaseFragment;
import led.am.doit.dohome.MyView.TextView.FocusTextView;
import led.am.doit.dohome.R;
import led.am.doit.dohome.Utilities.LocalTrack;

/**
 * The player page: title, artist, progress, previous / play-pause / next, and the album image
 * turning while the music plays. Hosted by MusicActivity.
 */
public class MainPlayerFragment extends BaseFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Cast from the host in onActivityCreated, so the host must be a MusicActivity.
     */
    private MusicActivity parent;
    private FocusTextView mTitle;
    private TextView mArtist, mTime;
    private SeekBar mProgress;
    private ImageView mPlayOrPause;
    private ObjectAnimator mAlbumTurn;
    /**
     * Used as the seek bar's maximum and as the total in the time label.
     */
    private long mDuration;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_music_main, container, false);
        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        parent = (MusicActivity) mActivity;
        mTitle = mRootView.findViewById(R.id.main_music_title);
        mArtist = mRootView.findViewById(R.id.main_music_artist);
        mTime = mRootView.findViewById(R.id.main_music_time);
        mProgress = mRootView.findViewById(R.id.main_music_progress);
        mPlayOrPause = mRootView.findViewById(R.id.main_music_play_or_pause);
        mPlayOrPause.setOnClickListener(this);
        mRootView.findViewById(R.id.main_music_pre).setOnClickListener(this);
        mRootView.findViewById(R.id.main_music_next).setOnClickListener(this);
        mProgress.setOnSeekBarChangeListener(this);
        // One full turn per 10 seconds, repeated forever at constant speed; setAnimation starts,
        // pauses and resumes it.
        mAlbumTurn = ObjectAnimator.ofFloat(mRootView.findViewById(R.id.main_music_album), "rotation", 0f, 360f);
        mAlbumTurn.setDuration(10000);
        mAlbumTurn.setRepeatCount(ValueAnimator.INFINITE);
        mAlbumTurn.setInterpolator(new LinearInterpolator());
        // Fills the page from the queue's current track, if there is one.
        LocalTrack cur = MusicMediaManager.getLocalTrackInQueue();
        if (cur != null)
            ReloadMusicInfo(cur);
    }

    public View getPlayOrPauseBtn() {
        return mPlayOrPause;
    }

    public void setPlayOrPauseSelected(boolean isSelected) {
        // Ignored until onActivityCreated has found the button.
        if (mPlayOrPause == null)
            return;
        mPlayOrPause.setSelected(isSelected);
        // The album follows the button's selected state, further gated by the play state in
        // setAnimation.
        setAnimation(isSelected);
    }

    public void onMusicPrepared(LocalTrack track) {
        ReloadMusicInfo(track);
    }

    public void ReloadMusicInfo(LocalTrack track) {
        // mTitle serves as the check that the views exist.
        if (mTitle == null)
            return;
        mDuration = track.getDuration();
        mTitle.setText(track.getTitle());
        mArtist.setText(track.getArtist());
        // The duration is cast to int for the bar, and progress restarts at 0 for the new track.
        mProgress.setMax((int) mDuration);
        setPlayProgress(0);
        // The button and album follow the activity's current play state.
        setPlayOrPauseSelected(parent.getPlayState());
    }

    public void setPlayOrPauseState(LocalTrack track) {
        // A null track leaves the page unchanged.
        if (track != null)
            ReloadMusicInfo(track);
    }

    public void setPlayPreOrNextState(LocalTrack track, boolean isNext) {
        if (track != null)
            ReloadMusicInfo(track);
    }

    public void setPlayProgress(int playTime) {
        if (mProgress == null)
            return;
        mProgress.setProgress(playTime);
        // The label shows elapsed over total, both formatted by the activity.
        mTime.setText(parent.formatTimeStr(playTime) + "/" + parent.formatTimeStr(mDuration));
    }

    /** The album turns only while asked to and the music plays. */
    public void setAnimation(boolean run) {
        if (mAlbumTurn == null)
            return;
        // The album turns only if both the request and the activity's play state are true.
        if (run && parent.getPlayState()) {
            // start() on the first run, then resume(), so the album continues from its current
            // angle instead of jumping back to 0.
            if (!mAlbumTurn.isStarted())
                mAlbumTurn.start();
            else
                mAlbumTurn.resume();
        } else {
            mAlbumTurn.pause();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.main_music_pre)
            parent.PlayPreMusic();
        else if (id == R.id.main_music_next)
            parent.PlayNextMusic();
        else if (id == R.id.main_music_play_or_pause)
            parent.PlayOrPause(v);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek; without this check, setPlayProgress's setProgress calls would seek
        // the player to its own position.
        if (fromUser)
            MusicPlayerManager.getInstance().SeekTo(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected void HandleFragmentVisible(boolean bVisible) {
        // A hidden page stops the album; a shown page turns it only while music plays.
        setAnimation(bVisible);
    }
}
