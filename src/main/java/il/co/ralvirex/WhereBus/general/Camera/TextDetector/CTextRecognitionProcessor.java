/*
 * Scans ML Kit text recognition results from camera frames for one of three targets, chosen by the
 * text type given at construction: a 7- or 8-digit plate number, a set of mandatory keywords, or
 * the first run of digits in a word, reported as a bus stop ID. Elements are examined in block,
 * line and element order. A plate match always ends the frame, while keyword and stop ID matches
 * end it only when the listener returns true.
 */
package il.co.ralvirex.WhereBus.general.Camera.TextDetector;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

import il.co.ralvirex.WhereBus.general.Camera.CGraphicOverlay;
import il.co.ralvirex.WhereBus.general.Camera.CPreferencesUtil;
import il.co.ralvirex.WhereBus.general.Camera.CVisionProcessorBase;
import il.co.ralvirex.WhereBus.general.ConstAndGlobals;
import il.co.ralvirex.util.CDictionary;

import java.util.List;

import org.json.JSONException;

/** Processor that recognizes license plate numbers, bus stop codes and keywords in camera frames. */

public class CTextRecognitionProcessor extends CVisionProcessorBase<Text> {
	
    private static final String TAG = "TextRecProcessor";
    
    private final TextRecognizer textRecognizer;
    private final Boolean shouldGroupRecognizedTextInBlocks;
    
    private final int m_TextType;
    private final ILicensePlateNumberListener m_pListener;
    
    /**
     * Holds every element text seen in keyword mode, keyed by its exact text with value true. It
     * is never cleared, so keywords found in earlier frames still count toward the mandatory set.
     */
    private CDictionary m_pFoundKeywords;
    /**
     * If null or empty, keyword mode falls through to the digit-run search used for stop IDs.
     */
    private final CharSequence m_pMandatoryKeywords[];
    
    public CTextRecognitionProcessor(int TextType, CharSequence pMandatoryKeywords[], Context context, TextRecognizerOptionsInterface textRecognizerOptions, ILicensePlateNumberListener pListener) {
        super(context);
        
        shouldGroupRecognizedTextInBlocks =
                CPreferencesUtil.shouldGroupRecognizedTextInBlocks(context);
        
        this.textRecognizer = TextRecognition.getClient(textRecognizerOptions);
        
        m_pListener = pListener;
        m_TextType = TextType;
        m_pFoundKeywords = new CDictionary();
        m_pMandatoryKeywords = pMandatoryKeywords;
    }

    @Override
    public void stop() {
        super.stop();
        // Releases the ML Kit recognizer client created in the constructor.
        this.textRecognizer.close();
    }

    @Override
    protected Task<Text> detectInImage(InputImage image) {
        return textRecognizer.process(image);
    }

    @Override
    protected void onSuccess(Text results, CGraphicOverlay graphicOverlay) {
        List<Text.TextBlock> textBlocks = results.getTextBlocks();
        
        if (textBlocks == null) {
        	return;
        }
        
        for (Text.TextBlock block : textBlocks) {
            
            for (Text.Line line : block.getLines()) {
            	for (Text.Element element : line.getElements()) {
            		String s = element.getText();
            		
            		String concat;
            		
            		if (s == null) {
            			continue;
            		}
            		
            		else if (s.length() == 0) {
            			continue;
            		}
            		
            		else if (  m_TextType == ConstAndGlobals.TEXT_TYPE_TO_SCAN_LICENSE_PLATE_NUMBER  ) {
            			
	            		// Splits on dash, colon, comma, period, semicolon and underscore, so
	            		// "12-345-67" gives three parts.
	            		String arr[] = s.split("[\\-\\:\\,\\.\\;\\_]");
	            		
	            		int numCounter = 0;
	            		concat = "";
	            		
	            		// Only single-part or three-part tokens qualify; leading all-digit parts
	            		// are joined until the first part with a non-digit, e.g. "12-345-67"
	            		// becomes "1234567".
	            		if (   ((arr.length == 3) && (m_TextType == ConstAndGlobals.TEXT_TYPE_TO_SCAN_LICENSE_PLATE_NUMBER))
	            			|| (arr.length == 1)) {
	            			
	            			while (numCounter < arr.length) {
	            				if (TextUtils.isDigitsOnly(arr[numCounter]) == true) {
	            					concat += arr[numCounter];
	            				}
	            				
	            				else {
	            					break;
	            				}
	            				
	            				numCounter++;
	            			}
	            			
	            			// The listener has no veto here, so a hit always ends scanning of this
	            			// frame.
	            			if (   (concat.length() == 7)
	            				|| (concat.length() == 8)) {
	            				
	            				if (m_pListener != null) {
	            					m_pListener.onLicensePlateNumberDetected(concat);
	            				}
	            				
	            				return;
	            			}
	            		}
	            		
	            		// Tokens that fail in plate mode skip the stop ID search below.
	            		continue;
            		}
            		
            		else if (  m_TextType == ConstAndGlobals.TEXT_TYPE_TO_SCAN_SPECIFIC_KEYWORDS  ) {
            			if (m_pMandatoryKeywords != null						) {
            				if (m_pMandatoryKeywords.length > 0					) {            					           					
            					// The period is not a separator here, unlike plate mode.
            					String arr[] = s.split("[\\-\\:\\,\\;\\_]");
            					
            					concat = "";
            					for (int t = 0; t < arr.length; t++) {
            						concat += arr[t];
            					}
            					
            					// The joined string only screens out tokens made purely of
            					// separators, such as "--"; the raw text s is what gets stored.
            					if (concat.length() > 0) {
            						try {
            							m_pFoundKeywords.put(s, true);
            							
										// The listener is notified only when all of the mandatory keywords have been seen
										for (int counter = 0; counter < m_pMandatoryKeywords.length; counter++) {
											// Stops at the first mandatory keyword not yet seen;
											// reaching the last index means all were found.
											if (m_pFoundKeywords.optBoolean( m_pMandatoryKeywords[counter].toString(), false) == false) {            											
												break;
											}
											
											else if (counter == (m_pMandatoryKeywords.length - 1)) {													
												if (m_pListener != null) {
	            									// False keeps scanning, and since found keywords
	            									// persist, the listener is asked again on each later
	            									// element.
	            									if (m_pListener.onSpecificKeywordsFound(m_pFoundKeywords) == true) {
	            										return;
	            									}
	            								}
											}
										}
            						
									} catch (JSONException e) {
										e.printStackTrace();
									}
            					}
            					
            					continue;
	            			}
            			}
            		}
            		
            		// Reached for other text types and for keyword mode without mandatory
            		// keywords: skip leading non-digits, then collect the first digit run, e.g.
            		// "No.2745a" yields "2745".
            		int counterTrigger = 0;
            		
            		while ((counterTrigger < s.length()) && (TextUtils.isDigitsOnly(s.substring(counterTrigger, counterTrigger + 1)) == false)) {
        				counterTrigger++;
        			}
            		
            		concat = "";
            		while ((counterTrigger < s.length()) && (TextUtils.isDigitsOnly(s.substring(counterTrigger, counterTrigger + 1)) == true)) {
        				concat += s.substring(counterTrigger, counterTrigger + 1);
        				counterTrigger++;
        			}
            		
            		if (concat.length() > 0) {
            			if (m_pListener != null) {
            				// A false return continues with the next element.
            				if (m_pListener.onBusStopGTFSIDDetected(concat) ==  true) {
            					return;
            				}
            			}
            		}
            	}
            }
        }
    }

    @Override
    protected void onFailure(Exception e) {
    	// Failures are only logged; no listener method is called.
    	Log.w(TAG, "Text detection failed." + e);
    }

    /**
     * Receives detections from onSuccess; the boolean methods return true to stop examining the
     * rest of the current frame.
     */
    public interface ILicensePlateNumberListener {
        public void onLicensePlateNumberDetected(String plateNumber);
        public boolean onBusStopGTFSIDDetected(String busStopID);
        public boolean onSpecificKeywordsFound(CDictionary pKeywords);
    }  
}
