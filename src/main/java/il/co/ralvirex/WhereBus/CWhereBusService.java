/*
 * Runs as a bound service that forwards messages to the server through CServerFE and queues the
 * replies for clients to poll. AIDL clients, which bind with the interface's class name as action,
 * get a stub routing to sendFIXMsg and fetchLastServerResponse; other clients get a local binder
 * returning the service. Replies arrive via onServerResponse and are read from the queue's front.
 */
package il.co.ralvirex.WhereBus;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.mituglib.IWhereBusServiceAidlInterface;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CServerFE;
import il.co.ralvirex.util.CServerFEDelegate;

import java.util.ArrayList;

import org.json.JSONException;

public class CWhereBusService extends Service implements CServerFEDelegate
{
    // Binder given to clients
    private final IBinder m_pBinder = new CWhereBusServiceBinder ();

    private IWhereBusServiceAidlInterface.Stub m_pAIDLBinder = new IWhereBusServiceAidlInterface.Stub()
    {
        @Override
        public void sendFIXMsg ( String pFIXMsg ) throws RemoteException
        {
            CWhereBusService.this.sendFIXMsg ( pFIXMsg );
        }

        @Override
        public String fetchLastServerResponse ( boolean bRemove ) throws RemoteException
        {
            return CWhereBusService.this.fetchLastServerResponse ( bRemove );
        }
    };

    @Override
    public IBinder onBind ( Intent pIntent )
    {
        // The action must equal the interface's fully qualified class name exactly; any other or
        // missing action gets the local binder.
        if ( pIntent.getAction () != null && pIntent.getAction ().compareTo ( IWhereBusServiceAidlInterface.class.getName () ) == 0 )
            return m_pAIDLBinder;
        else
            return m_pBinder;
    }

    @Override
    public boolean onUnbind ( Intent intent)
    {
        return super.onUnbind ( intent );
    }

    /**
     * First-in-first-out queue of server replies: appended by onServerResponse and read at index
     * 0.
     */
    private ArrayList < CTrailcorderFIX.Cmessage_Base > m_pResponses;

    /* Ctor */

    public CWhereBusService ()
    {
        m_pResponses = new ArrayList < CTrailcorderFIX.Cmessage_Base > ();
    }

    public class CWhereBusServiceBinder extends Binder
    {
        public CWhereBusService getService ()
        {
            // Return this instance so clients can call public methods
            return CWhereBusService.this;
        }
    }

    /**
     * Returns the oldest queued reply as text, or null when the queue is empty. With bRemove false
     * it only peeks, so the next call returns the same reply.
     */
    private synchronized String fetchLastServerResponse ( boolean bRemove )
    {
        String pReturn = null;

        if ( m_pResponses != null )
        {
            if ( m_pResponses.size () > 0 )
            {
                CTrailcorderFIX.Cmessage_Base pResponse = m_pResponses.get ( 0 );

                pReturn = CWhereBusApp.FIXMsgToString ( pResponse );

                if ( bRemove )
                {
                    m_pResponses.remove ( 0 );
                }
            }
        }

        return pReturn;
    }

    private void sendFIXMsg ( String pFIXMsg )
    {
        if ( pFIXMsg != null && pFIXMsg.length () > 0 )
        {
            // A new CServerFE for each message, with this service as delegate, so each reply
            // returns through onServerResponse.
            CServerFE pServerFE = new CServerFE ( this );

            try
            {
                CDictionary pD = new CDictionary ();

                pD.put ( "FIXMsg", pFIXMsg );

                //  Post the call!

                pServerFE.submitDictionary ( pD );
            }
            catch ( JSONException e )
            {
                e.printStackTrace ();
            }
        }
    }

    @Override
    public synchronized void onServerResponse ( CServerFE sender, CDictionary command, CTrailcorderFIX.Cmessage_Base pResponse ) throws JSONException
    {
        m_pResponses.add ( pResponse );
    }

    @Override
    public void onServerRequestFailed ( CServerFE sender, CDictionary command )
    {
    }
}
