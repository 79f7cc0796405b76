/*
 * Builds the preference screens for one of two settings modes chosen at construction. The general
 * screen shows each distance and count slider's value, scaled, in its summary. The navigation
 * screen's voice options depend on the app locale, on stored feature flags and on whether Android
 * text-to-speech is in use. In the Android TTS case a TextToSpeech engine is created while the
 * preferences are built; after it initialises and a short delay, the offline voices for the app
 * language fill the voice list, whose listeners set the voice or speed and speak a sample.
 * onAttach runs before the preferences are inflated and forces the default locale and resources to
 * the app's chosen language, so the screen's strings load in that language.
 */
package il.co.ralvirex.WhereBus.ui.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.Set;

public class CSettingsFragment
                extends PreferenceFragmentCompat
{
    /**
     * Picks which preference XML and setup onCreatePreferences applies; general, and any value
     * other than navigation, reach the default branch.
     */
    public enum TSettingsType
    {
        general,
        navigation
    };

    //------------------------------------------------------------------------------------

    private final TSettingsType m_SettingsType;
    /**
     * Created only on the navigation screen when Android TTS is in use; null otherwise and after
     * onDestroyView.
     */
    private       TextToSpeech  m_pTTS;
    private       boolean       m_bTTSInitialized = false;
    /**
     * Offline voices matching the app language, sorted by name; its indexes line up with the voice
     * list's entries and entry values.
     */
    private       ArrayList<Voice>    m_pLocaleVoices;
    private       boolean       m_bBusAlertSettingsModified;
    private       CTrailcorderFIX.Cmessage_UpdateBusAlertRequest m_pReq;
    /**
     * True makes the navigation screen offer engine voices and speech speed; false hides them and,
     * in the Hebrew/Arabic layout, shows the gender list instead.
     */
    private final boolean       m_bUsingAndroidTTS;

    //------------------------------------------------------------------------------------

    public  boolean getBusAlertModified() { return m_bBusAlertSettingsModified; }
    /**
     * Formats the stored bus-alert request with the app's FIX message formatter.
     */
    public  String  getBusAlertUpdateMsg() { return CWhereBusApp.FIXMsgToString(m_pReq); }

    //------------------------------------------------------------------------------------

    /** Used by the framework when it re-creates the screen; CSettingsActivity then replaces it. */
    public CSettingsFragment()
    {
        // Chains to the main constructor with the general screen and Android TTS off.
        this(TSettingsType.general, false);
    }

    public CSettingsFragment( TSettingsType type, boolean bUsingAndroidTTS )
    {
        super();
        m_SettingsType     = type;
        m_bUsingAndroidTTS = bUsingAndroidTTS;
    }

    //------------------------------------------------------------------------------------

    @Override public void onCreatePreferences( Bundle savedInstanceState, String rootKey )
    {
        // The mode is fixed at construction, so the layout chosen here matches what the caller
        // asked for.
        switch ( m_SettingsType )
        {
            // 'iw' is checked alongside 'he' because Java's Locale may report Hebrew under the
            // legacy code 'iw'.
            case navigation :
                // Different preferences for Hebrew and Arabic
                if ( CWhereBusApp.getDefaultLocale().getLanguage().equals( "he" ) ||
                     CWhereBusApp.getDefaultLocale().getLanguage().equals( "iw" ) ||
                     CWhereBusApp.getDefaultLocale().getLanguage().equals( "ar" ))
                {
                    // The Hebrew/Arabic layout is the one whose gender list is looked up below;
                    // the other layout skips that lookup.
                    setPreferencesFromResource( R.xml.fragment_navigation_settings_hebrew, rootKey );

                    // Show or hide voice gender selection
                    ListPreference listPref = (ListPreference) findPreference(getString(R.string.pref_voice_gender_key));
                    // The gender choice applies to the app's own voices, so it is hidden when the
                    // engine voice list takes its place.
                    if ( m_bUsingAndroidTTS )
                    {
                        listPref.setVisible(false);
                    }
                    else
                    {
                        listPref.setVisible(true);
                    }
                }
                else
                {
                    setPreferencesFromResource( R.xml.fragment_navigation_settings, rootKey );
                }

                // Disable spixe alerts if they weren't configured
                SwitchPreferenceCompat switchPref = (SwitchPreferenceCompat) findPreference( getString( R.string.enable_spixe_alerts_key ));
                // A disabled switch stays visible but greyed out and keeps its stored value until
                // the app-level bump alert flag turns on.
                if ( CWhereBusApp.isBumpAlertsEnabled())
                {
                    switchPref.setEnabled( true );
                }
                else
                {
                    switchPref.setEnabled( false );
                }
                CheckBoxPreference checkBox = (CheckBoxPreference) findPreference( getString( R.string.voice_directions_next_bus_key ));
                // Next-bus voice directions are selectable only once the stored flag
                // driverNextBusNotificationsEnabled is true; a missing key counts as false.
                if ( CWhereBusApp.localStorageGetItem( "driverNextBusNotificationsEnabled", false ))
                {
                    checkBox.setEnabled( true );
                }
                else
                {
                    checkBox.setEnabled( false );
                }

                //
                // Voice list
                //
                ListPreference voicesList = (ListPreference) findPreference( getString( R.string.pref_voice_id_key ));
                SeekBarPreference speechSpeed  = (SeekBarPreference) findPreference( getString( R.string.pref_voice_speech_speed_key ));
                // With Android TTS the voice list keeps its XML entries until the engine has
                // initialised and buildVoicesGenderList replaces them asynchronously.
                if ( m_bUsingAndroidTTS )
                {
                    speechSpeed.setVisible( true );
                    buildVoicesGenderList(voicesList, speechSpeed);
                }
                else
                {
                    // Without Android TTS neither the voice list nor the speed slider has anything
                    // to drive, so both are hidden.
                    voicesList.setVisible( false );  // Hide Android TTS specific items
                    speechSpeed.setVisible( false );  // Hide Android TTS specific items
                }
                break;

            default :
                setPreferencesFromResource( R.xml.fragment_settings, rootKey );
                // Stored slider values are scaled only for display: walking distances and radius
                // by 100, plan count by 5. For example, a stored 4 shows as 400 in the
                // walking-distance summary.
                showSeekBarValue( R.string.walking_distance_start_key, 100, R.string.walking_distance_start_summary );
                showSeekBarValue( R.string.walking_distance_end_key, 100, R.string.walking_distance_end_summary );
                showSeekBarValue( R.string.walking_distance_transfer_key, 100, R.string.walking_distance_transfer_summary );
                showSeekBarValue( R.string.pref_num_of_plans_key, 5, R.string.pref_max_trip_plan_results_summary );
                showSeekBarValue( R.string.pref_radius_key, 100, R.string.pref_radius_summary );
                break;
        }
    }

    //------------------------------------------------------------------------------------

    @Override public void onDestroyView()
    {
        // Shutting down releases the engine; nulling the field makes the onInit check below skip
        // setup if initialisation finishes after the view is gone.
        super.onDestroyView();

        if ( m_pTTS != null )
        {
            m_pTTS.shutdown();
            m_pTTS = null;
        }
    }

    //------------------------------------------------------------------------------------

    private void buildVoicesGenderList( final ListPreference pListPreference, final SeekBarPreference pSpeed )
    {
        // Creates the engine for the named engine package; the rest runs in callbacks. onInit
        // schedules a 200 ms delayed task on the main thread, and that task sets the language,
        // filters and sorts the voices, fills the list and attaches the voice and speed listeners.
        // A failure at any stage is printed and leaves the list as the XML defined it.
        try
        {
            m_pTTS = new TextToSpeech( getActivity(), new TextToSpeech.OnInitListener()
            {
                @Override public void onInit( int status )
                {
                    try
                    {
                        if ( status == TextToSpeech.SUCCESS )
                        {
                            // Skips setup when onDestroyView has already shut the engine down and
                            // cleared the field.
                            if ( m_pTTS != null )
                            {
                                    // Wait a little before querying the TTS voices
                                    new Handler( Looper.getMainLooper() ).postDelayed( new Runnable()
                                    {
                                        @Override public void run()
                                        {
                                            try
                                            {
                                                // Set before the language check, so it is true even
                                                // when the language turns out unsupported.
                                                m_bTTSInitialized = true;
                                                Locale defaultLocale = CWhereBusApp.getDefaultLocale();
                                                int result = m_pTTS.setLanguage( defaultLocale );
                                                // Only LANG_NOT_SUPPORTED stops here; other results,
                                                // including missing voice data, still go on to read
                                                // the voices.
                                                if ( result != TextToSpeech.LANG_NOT_SUPPORTED )
                                                {
                                                    Set<Voice> allVoices = m_pTTS.getVoices();
                                                    if ( allVoices != null )
                                                    {
                                                        // Filter the voices
                                                        m_pLocaleVoices = new ArrayList<Voice>();
                                                        // Matching on the ISO3 language ignores country, so
                                                        // voices for en-US and en-GB both pass for an
                                                        // English app locale.
                                                        for ( Voice voice : allVoices )
                                                        {
                                                            // Add every offline voice for our language
                                                            if ( voice.getLocale().getISO3Language().equals( defaultLocale.getISO3Language() ) &&
                                                                    !voice.isNetworkConnectionRequired() )
                                                            {
                                                                m_pLocaleVoices.add( voice );
                                                            }
                                                        } // for all voices on the phone

                                                        // If we have voices to choose from, put them in a list
                                                        if ( m_pLocaleVoices.size() > 0 )
                                                        {
                                                            // Sort by alphabetical order
                                                                m_pLocaleVoices.sort( new Comparator<Voice>()
                                                                {
                                                                    // Returns only the sign of the name comparison. Any
                                                                    // exception while comparing makes the two voices
                                                                    // equal, so the stable list sort keeps their
                                                                    // existing relative order.
                                                                    @Override public int compare( Voice v1, Voice v2 )
                                                                    {
                                                                        try
                                                                        {
                                                                            if ( v1.getName().compareTo( v2.getName() ) > 0 )
                                                                            {
                                                                                return 1;
                                                                            }
                                                                            else if ( v1.getName().compareTo( v2.getName() ) < 0 )
                                                                            {
                                                                                return -1;
                                                                            }
                                                                        }
                                                                        catch ( Exception e ) { }

                                                                        return 0;
                                                                    }
                                                                } );

                                                            // Populate Voices array
                                                            final String[] labels = new String[ m_pLocaleVoices.size() ];
                                                            final String[] values = new String[ m_pLocaleVoices.size() ];
                                                            for ( int x = 0; x < m_pLocaleVoices.size(); x++ )
                                                            {
                                                                // The persisted value is the voice name, while the
                                                                // label only numbers the voice from 1 through the
                                                                // string resource. For example, the third sorted
                                                                // voice is labelled with 3.
                                                                values[ x ] = m_pLocaleVoices.get( x ).getName();
                                                                labels[ x ] = String.format( Locale.US, getString( R.string.tts_voice_name_label ), (x + 1) );
                                                            }

                                                            pListPreference.setEntries( labels );
                                                            pListPreference.setEntryValues( values );

                                                            // Tapping the list silences any sample still
                                                            // playing; returning false lets the default
                                                            // selection dialog open.
                                                            pListPreference.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
                                                            {
                                                                @Override
                                                                public boolean onPreferenceClick( Preference preference )
                                                                {
                                                                    try
                                                                    {
                                                                        m_pTTS.stop();
                                                                    }
                                                                    catch ( Exception e ) { }

                                                                    return false;
                                                                }
                                                            } );

                                                            pListPreference.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
                                                            {
                                                                @Override public boolean onPreferenceChange( Preference preference, Object newValue )
                                                                {
                                                                    // Set the selected voice and play a sample
                                                                    String selectedVoice = (String) newValue;
                                                                    // Looks up the chosen name in m_pLocaleVoices, and
                                                                    // the loop index doubles as the utterance ID. If no
                                                                    // voice matches or the engine is gone nothing is
                                                                    // spoken, but returning true still saves the value.
                                                                    for ( int x = 0; x < m_pLocaleVoices.size(); x++ )
                                                                    {
                                                                        if ( m_pTTS != null && m_pLocaleVoices.get( x ).getName().equals( selectedVoice ))
                                                                        {
                                                                            m_pTTS.setVoice( m_pLocaleVoices.get( x ));
                                                                            m_pTTS.speak( getString( R.string.voice_directions_description_summary ), TextToSpeech.QUEUE_ADD, null, String.format( Locale.US, "%d", x ));
                                                                            break;
                                                                        }
                                                                    }

                                                                    return true;
                                                                }
                                                            } ); // TTS voice change listener

                                                            // The speed listener is attached only once voices
                                                            // were found, so the slider does nothing before the
                                                            // engine is ready.
                                                            if ( pSpeed != null )
                                                            {
                                                                pSpeed.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
                                                                {
                                                                    @Override public boolean onPreferenceChange( Preference preference, Object newValue )
                                                                    {
                                                                        // Stop whatever is currently being spoken
                                                                        try
                                                                        {
                                                                            // Set the new speed and play a sample
                                                                            m_pTTS.stop();
                                                                            // The slider value is a percentage offset from
                                                                            // normal speed: rate = (value + 100) / 100. A value
                                                                            // of 0 gives 1.0 and 50 gives 1.5.
                                                                            float speed = (Integer.valueOf( String.valueOf( newValue ) ) + 100) / (float)100;
                                                                            m_pTTS.setSpeechRate( speed );
                                                                            // stop() runs just before, so QUEUE_ADD here plays
                                                                            // only the new sample, not a backlog.
                                                                            m_pTTS.speak( getString( R.string.voice_directions_description_summary ), TextToSpeech.QUEUE_ADD, null, null );
                                                                        }
                                                                        catch ( Exception e ) { }

                                                                        return true;
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            catch ( Exception ex )
                                            {
                                                ex.printStackTrace();
                                            }
                                        }
                                    }, 200 );
                            }
                        }
                    }
                    catch ( Exception ex )
                    {
                        ex.printStackTrace();
                    }
                }
            }, "com.google.android.tts" );  // Use Google's TTS engine
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    //------------------------------------------------------------------------------------

    private void showSeekBarValue( int keyResourceID, final int multiplier, final int summaryResourceID )
    {
        // Shows the slider's stored value times multiplier in its summary now and again on every
        // change. Locale.US formatting keeps Western digits whatever the app language.
        final SeekBarPreference pPreference = findPreference( getString( keyResourceID ) );
        pPreference.setSummary( String.format( Locale.US, getString( summaryResourceID ), pPreference.getValue() * multiplier ));
        pPreference.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener()
        {
            @Override public boolean onPreferenceChange( Preference preference, Object newValue )
            {
                // Returning true lets the slider store the raw value; only the summary shows the
                // multiplied figure.
                int newDistance = Integer.valueOf( String.valueOf( newValue ));
                pPreference.setSummary( String.format( Locale.US, getString( summaryResourceID ), newDistance * multiplier ));
                return true;
            }
        });
    }

    //------------------------------------------------------------------------------------

    @Override public void onAttach( Context context )
    {
        // Forces the default locale and the context's resource configuration to the app's chosen
        // language before the preferences are inflated, so titles and summaries load in that
        // language.
        super.onAttach( context );

        // Restore locale for preferences
        Locale newLocale = new Locale.Builder().setLanguage( "he" ).build();
        try
        {
            // Maps the app's three-letter code to a locale. Hebrew stays the result for a null
            // code, an unknown code or an exception during the lookup.
            String currentLang = CWhereBusApp.getCurrentLangCode();
            if (( currentLang != null) && ( currentLang.equals( "eng" )))
            {
                newLocale = Locale.US;
            }
            else if (( currentLang != null) && ( currentLang.equals( "rus" )))
            {
                newLocale = new Locale.Builder().setLanguage("ru").build();
            }
            else if (( currentLang != null) && ( currentLang.equals( "fra" )))
            {
                newLocale = new Locale.Builder().setLanguage("fr").build();
            }
            else if (( currentLang != null) && ( currentLang.equals( "ara" )))
            {
                newLocale = new Locale.Builder().setLanguage("ar").build();
            }
        }
        catch (Exception ex) { }

        // Locale.setDefault is process-wide, so default-locale formatting elsewhere in the app
        // follows this choice too.
        Locale.setDefault( newLocale );
        Configuration config = new Configuration();
        config.locale = newLocale;
        context.getResources().updateConfiguration( config, context.getResources().getDisplayMetrics());
    }
}
