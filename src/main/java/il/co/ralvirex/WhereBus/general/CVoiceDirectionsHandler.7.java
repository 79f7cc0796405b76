package il.co.ralvirex.WhereBus.general;
import android.media.MediaPlayer;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.fix.CFIXBinary;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CRalvirexActivity;
import il.co.ralvirex.util.CServerFE;
import il.co.ralvirex.util.CServerFEDelegate;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import org.json.JSONException;

public class CVoiceDirectionsHandler {

    /**
     * A result waiting for its turn. m_Seq is the request sequence that fixes the play order.
     */
    private class CPendingAudioEntry
    {
        private final int m_Seq;
        private final String m_pFileName;
        private final boolean m_bMandatory;

        public CPendingAudioEntry(int seq, String pFileName, boolean bMandatory) {
            m_Seq = seq;
            m_pFileName = pFileName;
            m_bMandatory = bMandatory;
        }
    }

    private Integer m_VoiceGender = m_UserGender = 1;

    private boolean m_bAddNotificationSound;
    private boolean m_bUseHebrewDirections;
    private boolean m_bUseAndroidTTS = false;
    private int m_CurrentLanguageCode;

    private boolean m_bTTSFullyLoaded = false;
    private boolean m_bHebTTSFullyLoaded = false;
    private boolean m_bHebrewTTSSupported = false;
    private boolean m_bHebTTSInitialized = false;

    @Nullable
    private TextToSpeech m_pTTS;
    @Nullable
    private TextToSpeech m_pHebTTS;

    @Nullable
    private ArrayList<CDictionary> m_pTTSSpeakQueue;
    @Nullable
    private MediaPlayer m_pNotificationsMediaPlayer;
    @Nullable
    private MediaPlayer m_pMediaPlayer;
    private int m_LastAudioFileSeq;
    private int m_LastAudioSeqPlayed;
    @Nullable
    private ArrayList<CPendingAudioEntry> m_pPendingFileToPlay;
    private boolean m_bPlayingNotificationSound;
    @Nullable
    private Date m_pLastNotificationMessagePlayStartTime;

    private final CRalvirexActivity m_pActivity;

    /**
     * Speaks pText from a cached mp3 named by a salted SHA-1 of the text, gender and language, and
     * fetches the mp3 from the server if it is missing. With bReuseSeq the last sequence number is
     * used again instead of taking a new one.
     */
    private void fetchAndPlaySoundFile(@NonNull final String pText, boolean bReuseSeq, final boolean bMandatory){

        try {
            if(!bReuseSeq)
                m_LastAudioFileSeq++;

            final int fileSeq = m_LastAudioFileSeq;

            MessageDigest vMD = MessageDigest.getInstance("SHA-1");

            String pStrToHash;
        // Language code 1 leaves the language field out of the hashed string. Changing this format
        // or the salt below renames every cache file, and files saved earlier are no longer found.
        if(m_CurrentLanguageCode != 1)
            pStrToHash = String.format(Locale.US , "%s|%d|%d|%d" ,
                    pText , 1 ,
                    m_VoiceGender , m_CurrentLanguageCode);
        else
                pStrToHash = String.format(Locale.US , "%s|%d|%d" ,
                        pText , 1 ,
                        m_VoiceGender );

            byte[] bytesToHash = pStrToHash.getBytes("UTF-8");
            vMD.update(bytesToHash, 0, bytesToHash.length);

            byte[] pSalt = "efoBusForDrivers".getBytes("UTF-8");
            vMD.update(pSalt);

            byte[] pHash = vMD.digest();
            final CFIXBinary vResultHash = new CFIXBinary(pHash);

            final String fullPath = CWhereBusApp.buildFullPath(vResultHash.ToHex()) + ".mp3";

            File vFile = new File(fullPath);

            if(vFile.exists()){
                try {
                    playSoundFile(fullPath, m_LastAudioFileSeq , bMandatory);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {


                final CTrailcorderFIX.Cmessage_GetDirectionsSpeechRequest request = new CTrailcorderFIX.Cmessage_GetDirectionsSpeechRequest();

                request.setDirectionsHash(vResultHash);
                request.setUserGender(1);
                request.setVoiceGender(m_VoiceGender);
                request.setDirectionsText(pText);

                // The language is sent only when the hash included it, so the request matches the
                // hashed string.
                if(m_CurrentLanguageCode != 1) {
                    request.setLanguageCode(m_CurrentLanguageCode);
                }

                if(CWhereBusApp.DebugMode())
                    Log.d("RouteNavigator", String.format(Locale.US , "fetching file -> seq = %d", fileSeq));


                CServerFE.submitFIXRequest(new CServerFEDelegate() {
                    @Override
                    public void onServerRequestFailed(@Nullable CServerFE sender, @Nullable CDictionary param) {
                        if(!isUsingAndroidTTS())
                            playSoundFile("dummyFile", fileSeq , bMandatory);

                        if(CWhereBusApp.DebugMode())
                        Log.d("RouteNavigator", String.format(Locale.US , "failed fetching file -> seq = %d", fileSeq));
                    }

                    @Override
                    public void onServerResponse(@Nullable CServerFE sender, @Nullable CDictionary response, @NonNull CTrailcorderFIX.Cmessage_Base msg) throws JSONException {
                        int nType = msg.header().getMsgType();

                        // Any reply type other than 1279 is treated like a failed fetch.
                        if(nType != 1279){

                            if(CWhereBusApp.DebugMode())
                                Log.d("RouteNavigator",  String.format(Locale.US , "un expected msg type (%d) -> seq = %d", msg.header().getMsgType() , fileSeq));

                            if(!isUsingAndroidTTS())
                                playSoundFile("dummyFile", fileSeq , false );
                        } else {
                            if(CWhereBusApp.DebugMode())
                                Log.d("RouteNavigator", "response received");

                            CTrailcorderFIX.Cmessage_GetDirectionsSpeechResponse pTypedMsg = (CTrailcorderFIX.Cmessage_GetDirectionsSpeechResponse) msg;

                            // The reply must carry the same hash as the request. Otherwise the
                            // audio could be saved under a path that belongs to different text.
                            if( (pTypedMsg.getDirectionsHash() == null ) || ( ! pTypedMsg.getDirectionsHash().ToHex().equals(vResultHash.ToHex() ) )) {

                                if(CWhereBusApp.DebugMode())
                                    Log.d("RouteNavigator", String.format(Locale.US , "Wrong Hash -> seq = %d", fileSeq));

                                if(!isUsingAndroidTTS())
                                    playSoundFile("dummyFile", fileSeq , false );
                            } else {

                                if(CWhereBusApp.DebugMode())
                                    Log.d("RouteNavigator", String.format(Locale.US , "Hash OK -> seq = %d", fileSeq));

                                // Only non-empty speech is written to the cache path. A later call
                                // with the same text then plays the file without a request.
                                if(     (pTypedMsg.getDirectionsSpeech() != null) &&
                                        (pTypedMsg.getDirectionsSpeech().Data().length > 0)
                                        ){

                                    if(CWhereBusApp.DebugMode())
                                        Log.d("RouteNavigator", String.format(Locale.US , "Has directions -> seq = %d", fileSeq));

                                    try {
                                        pTypedMsg.getDirectionsSpeech().saveToFile(fullPath);

                                        if(CWhereBusApp.DebugMode())
                                        Log.d("RouteNavigator", String.format(Locale.US , "fetched file successfuly -> seq = %d", fileSeq));

                                        playSoundFile(fullPath  , fileSeq , bMandatory);

                                        if(CWhereBusApp.DebugMode())
                                        Log.d("RouteNavigator", String.format(Locale.US , "sent to play -> seq = %d", fileSeq));

                                    } catch (IOException e) {

                                        if(CWhereBusApp.DebugMode())
                                            Log.d("RouteNavigator", "exception on save " + e.getMessage());

                                        if(!isUsingAndroidTTS())
                                            playSoundFile("dummyFile", fileSeq , false );

                                        e.printStackTrace();
                                    }
                                } else {

                                    if(CWhereBusApp.DebugMode())
                                        Log.d("RouteNavigator", String.format(Locale.US , "Has no directions -> seq = %d", fileSeq));

                                    if(!isUsingAndroidTTS())
                                        playSoundFile("dummyFile", fileSeq , false );
                                }
                            }
                        }
                    }
                }, request);
            }

        } catch (NoSuchAlgorithmException e) {
            // HASH error - will not support voice...
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            // could not get string in utf-8 ??
            e.printStackTrace();
        }
    }

    private void playSoundFile(@NonNull final String directionsLocalFileName, final int audioFileSeq, final boolean bMandatory ) {
        // Queue and counter changes run on the UI thread, which serialises the network callbacks
        // that feed this method.
        m_pActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(m_bUseHebrewDirections) {
                    // A MediaPlayer is created only for Hebrew directions without Android TTS, the
                    // only mode that plays files.
                    if(!m_bUseAndroidTTS && (m_pMediaPlayer == null)){
                        m_pMediaPlayer = new MediaPlayer();

                        m_pMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                onMediaPlayCompleted(mp);
                            }
                        });
                    }
                }

                if(m_pPendingFileToPlay == null)
                    m_pPendingFileToPlay = new ArrayList<>();

                try {

                    // Only the sequence right after the last one played may start now. Any other
                    // result is parked in order, so replies that return out of order are still
                    // spoken in request order.
                    if(audioFileSeq != m_LastAudioSeqPlayed + 1) {

                        boolean bAdded = false;

                        // The loop starts at 1, so index 0 never moves and nothing is inserted
                        // ahead of it. Index 0 is where the in-order entry is placed. Entries
                        // after it stay in ascending sequence order.
                        for(int i= 1;i< m_pPendingFileToPlay.size();i++){
                            if(audioFileSeq < m_pPendingFileToPlay.get(i).m_Seq){
                                m_pPendingFileToPlay.add(
                                        i,
                                        new CPendingAudioEntry(audioFileSeq , directionsLocalFileName , bMandatory)
                                );

                                bAdded = true;

                                break;
                            }
                        }

                        if((!bAdded ) && (     (m_pPendingFileToPlay.size() == 0) ||
                                (audioFileSeq > m_pPendingFileToPlay.get(m_pPendingFileToPlay.size() - 1).m_Seq))
                        )
                            m_pPendingFileToPlay.add(
                                    new CPendingAudioEntry(audioFileSeq , directionsLocalFileName , bMandatory)
                            );

                    } else {
                        m_pPendingFileToPlay.add(
                                0,
                                new CPendingAudioEntry(audioFileSeq , directionsLocalFileName , bMandatory)
                        );

                    }

                }catch (Exception e){
                    if(CWhereBusApp.DebugMode())
                        Log.d("RouteNavigator", String.format(Locale.US , "Exception 1 = %s", e.getMessage()));
                }

                if(CWhereBusApp.DebugMode())
                    Log.d("RouteNavigator", String.format(Locale.US , "Queueing file -> seq = %d , last played seq = %d", audioFileSeq , m_LastAudioSeqPlayed));

                if(audioFileSeq == m_LastAudioSeqPlayed + 1) {
                    try {

                        if(CWhereBusApp.DebugMode())
                            Log.d("RouteNavigator", String.format(Locale.US , "Playing file -> seq = %d", audioFileSeq));

                        if(m_bUseHebrewDirections && !m_bUseAndroidTTS) {
                            m_pMediaPlayer.reset();
                            m_pMediaPlayer.setDataSource(m_pActivity, Uri.parse(directionsLocalFileName));
                            m_pMediaPlayer.prepare();
                            m_pMediaPlayer.start();
                        } else {
                            // In TTS mode the "file name" is the text itself, and the sequence
                            // number becomes the utterance id.
                            sendToTTS(directionsLocalFileName ,
                                    String.format(Locale.US , "%d", audioFileSeq )
                            );
                        }

                    } catch (IOException e) {
                        if(CWhereBusApp.DebugMode())
                            Log.d("RouteNavigator", String.format(Locale.US , "Exception 2 = %s", e.getMessage()));

                        // A file that cannot be opened, such as the "dummyFile" placeholder, goes
                        // through the same path as a finished playback, so the queue moves on.
                        onMediaPlayCompleted(m_pMediaPlayer);
                    }
                } else {
                   // If a sequence arrives more than 10 past the last one played, the wait is
                   // abandoned. The player and queue are dropped, and this sequence counts as
                   // played without being heard. Example: last played 3, arriving 14 means 14 >
                   // 13, so the next playable sequence becomes 15.
                   if(
                           (audioFileSeq > m_LastAudioSeqPlayed + 10) &&
                           m_bUseHebrewDirections && !m_bUseAndroidTTS
                   ) {
                       m_pMediaPlayer.release();
                       m_pMediaPlayer = null;

                       m_pPendingFileToPlay = null;

                       m_LastAudioSeqPlayed = audioFileSeq;
                   }
                }
            }
        });
    }


    private void playTTSMessage(@NonNull final TextToSpeech pTTS, @NonNull final String pText,
                                @NonNull final String pUtteranceId, int soundResId) {
        // A soundResId of 0 means no notification sound, so the text is queued straight to the
        // engine.
        if(soundResId == 0)
            pTTS.speak(pText, TextToSpeech.QUEUE_ADD, null, pUtteranceId);
        else {

            if( m_pNotificationsMediaPlayer != null){
                m_pNotificationsMediaPlayer.stop();
                m_pNotificationsMediaPlayer.release();
            }

            // The previous notification player is stopped and released first, so only one exists
            // at a time.
            m_pNotificationsMediaPlayer = MediaPlayer.create(m_pActivity , soundResId);

            // Speech starts only after the notification sound ends, so the two never overlap.
            m_pNotificationsMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {

                    m_bPlayingNotificationSound = false;

                    pTTS.speak(pText, TextToSpeech.QUEUE_ADD, null, pUtteranceId);
                }
            });

            m_pNotificationsMediaPlayer.seekTo(0);
            // The notification plays at double speed, which shortens the wait before the spoken
            // text.
            m_pNotificationsMediaPlayer.setPlaybackParams(
                    m_pNotificationsMediaPlayer.getPlaybackParams().setSpeed(2.0f));

            m_pNotificationsMediaPlayer.start();
            m_bPlayingNotificationSound = true;

            m_pLastNotificationMessagePlayStartTime = new Date();
        }

    }

    private boolean isPlayingNotificationSound() {
        return
        (m_pLastNotificationMessagePlayStartTime != null ) &&
        ((m_pLastNotificationMessagePlayStartTime.getTime() + 2000) >
                new Date().getTime()) && // within 2 seconds after message start
        m_bPlayingNotificationSound;
    }

    /**
     * Null text or id adds nothing and only tries to send the head of the queue. All errors are
     * swallowed.
     */
    private void enqueueTTSSpeak(@Nullable String pText, @Nullable String pUtteranceId , boolean useHebTTS) {
        try {

            boolean bSendToTTS = false;

            if((pText != null) && (pUtteranceId != null)) {
                CDictionary pTTSParams = new CDictionary();

                pTTSParams.put("text", pText);
                pTTSParams.put("utteranceId", pUtteranceId);
                pTTSParams.put("useHebTTS", useHebTTS);

                if (m_bAddNotificationSound)
                    pTTSParams.put("soundToPlayBefore", R.raw.bus_alert_notification);

                // The notification flag is consumed by the first message enqueued after it is set.
                // Later messages get no sound.
                m_bAddNotificationSound = false;

                if (m_pTTSSpeakQueue == null) {
                    m_pTTSSpeakQueue = new ArrayList<>();
                }

                m_pTTSSpeakQueue.add(pTTSParams);

                if(CWhereBusApp.DebugMode())
                Log.d("RouteNavigator", String.format(Locale.US , "enqueued - text = %s , id = %s" ,
                        pTTSParams.getString("text"), pTTSParams.getString("utteranceId")));

                // True only if something was already queued. A lone message is sent at once even
                // while an engine is speaking, since QUEUE_ADD lets the engine queue it.
                bSendToTTS = m_pTTSSpeakQueue.size() > 1;
            }

            if((m_pTTSSpeakQueue != null) && (m_pTTSSpeakQueue.size() > 0) && !isPlayingNotificationSound()) {

                // With a backlog, nothing is sent until both engines are silent, so the two
                // engines do not talk over each other.
                if(!bSendToTTS || (!m_pTTS.isSpeaking() && ((m_pHebTTS == null) || !m_pHebTTS.isSpeaking() ))) {
                    CDictionary nextMsgToSend = m_pTTSSpeakQueue.get(0);

                    m_pTTSSpeakQueue.remove(0);

                    final boolean bMsgUseHebTTS = nextMsgToSend.getBoolean("useHebTTS");

                    // The Hebrew engine is used only when the message asks for it and that engine
                    // is ready. Otherwise the default engine speaks it.
                    if (bMsgUseHebTTS && hebTTSIsReady()) {
                        if (!m_bHebTTSFullyLoaded)
                            reloadTTSData();

                        playTTSMessage(
                                m_pHebTTS,
                                nextMsgToSend.getString("text"),
                                nextMsgToSend.getString("utteranceId"),
                                nextMsgToSend.optInt("soundToPlayBefore", 0)
                        );
                    } else {
                        if (!m_bTTSFullyLoaded)
                            reloadTTSData();

                        playTTSMessage(
                                m_pTTS,
                                nextMsgToSend.getString("text"),
                                nextMsgToSend.getString("utteranceId"),
                                nextMsgToSend.optInt("soundToPlayBefore", 0));
                    }

                    if(CWhereBusApp.DebugMode())
                    Log.d("RouteNavigator", String.format(Locale.US, "sending to TTS - text = %s , id = %s",
                            nextMsgToSend.getString("text"), nextMsgToSend.getString("utteranceId")));

                } else {

                    if(CWhereBusApp.DebugMode())
                    Log.d("RouteNavigator", String.format(Locale.US, "not sending to TTS = text = %s , id = %s " +
                            "speaking = %d queue size = %d", pText, pUtteranceId, (m_pTTS.isSpeaking() ? 1 : 0), (m_pTTSSpeakQueue == null ? -1 : m_pTTSSpeakQueue.size())));

                }
            }

        } catch (Exception e) {
            // errors are ignored
        }
    }

    private boolean hebTTSIsReady() {
        return (m_pHebTTS!= null) && m_bHebTTSInitialized && m_bHebrewTTSSupported;
    }

    private void sendToTTS(@NonNull final String pText, @NonNull final String pUtteranceId) {

        // Hebrew directions, or a Hebrew engine that is not ready, send the whole text to the
        // default engine unsplit.
        if(m_bUseHebrewDirections || !hebTTSIsReady())
            enqueueTTSSpeak(pText, pUtteranceId, false);
        else {
            // try to split into hebrew and non hebrew partial strings...
            String[] pTokens = pText.split("\\p{Space}");

            String pHebString = "";
            String pNonHebString = "";

            for(int i=0;i<pTokens.length;i++) {
                // Hebrew letters encode in UTF-8 as two bytes with lead byte 0xD7, so the first
                // byte decides the language of a whole word. Empty tokens from repeated spaces
                // count as non-Hebrew.
                final boolean useHebTTS = (pTokens[i].length() > 0) &&
                        ((pTokens[i].getBytes(StandardCharsets.UTF_8)[0] & 0xFF) == 0xD7); // starts with hebrew char ?!?!?

                if(!useHebTTS) {
                    pNonHebString += pTokens[i];

                    if(i<(pTokens.length - 1))
                        pNonHebString += " ";
                } else {

                    pHebString += pTokens[i];

                    if(i<(pTokens.length - 1))
                        pHebString += " ";
                }

                // When the language changes, the run collected in the other language is flushed as
                // "partial-<id>-<i>". Example: "Turn ימינה now" with id 7 sends "Turn " as
                // partial-7-1, then "ימינה " as partial-7-2, then "now" as 7.
                if(useHebTTS){
                    if(pNonHebString.length() > 0) {
                        enqueueTTSSpeak(
                                pNonHebString,
                                String.format(Locale.US, "partial-%s-%d", pUtteranceId, i),
                                false);

                        pNonHebString = "";
                    }
                } else {
                    if(pHebString.length() > 0) {
                        enqueueTTSSpeak(
                                pHebString,
                                String.format(Locale.US, "partial-%s-%d", pUtteranceId, i),
                                true);

                        pHebString = "";
                    }
                }
            }

            // send leftovers...
            if(pNonHebString.length() > 0) {
                enqueueTTSSpeak(
                        pNonHebString,
                        pUtteranceId,
                        false);
            } else if(pHebString.length() > 0) {
                enqueueTTSSpeak(
                        pHebString,
                        pUtteranceId,
                        true);
            }
        }
    }
}
