/*
 * Shows the waiting-for-PC screen: the current Wi-Fi name in the intro text and the verification
 * code the PC must enter. Receiving a controller starts the sync server on a background thread,
 * and the code returned by ready() is written to the view on the UI thread. onViewCreated also
 * shows the code if the server is already running, so the code appears whichever of the two runs
 * later.
 */
package com.baidu.music.ui.pcsync.fragment;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.music.ui.pcsync.control.PCSyncController;
import com.ixderex.mp3.oemc.android.R;

public class WaittingPCFragment extends BaseSyncFragment
{
    private TextView mCodeTxt;
    private TextView mIntroTxt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View viewRoot = View.inflate(getActivity(), R.layout.pcsync_wattingpc,
                null);
        return viewRoot;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        mCodeTxt = (TextView) view.findViewById(R.id.pcsync_wattingpc_code_txt);
        mIntroTxt = (TextView) view
                .findViewById(R.id.pcsync_wattingpc_intro_txt);
        String intro = getResources().getString(R.string.pcsync_wattingpc_intro);
        // getWifiName returns an empty string if the Wi-Fi lookup fails, so the intro is still
        // formatted.
        mIntroTxt.setText(String.format(intro, getWifiName()));
        try
        {
            PCSyncController controller = getSyncController();
            // The controller may not be set yet, and the server may not be running yet; in both
            // cases the code is left for startSyncServer to fill.
            if (controller != null && controller.isReady())
            {
                if (!TextUtils.isEmpty(controller.getCaptcha()))
                {
                    mCodeTxt.setText(new StringBuilder().append(
                            controller.getCaptcha()).toString());
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void setPCSyncController(PCSyncController controller)
    {
        super.setPCSyncController(controller);
        if (controller != null)
        {
            // Every non-null controller restarts the server, because ready() stops and starts it
            // again.
            startSyncServer();
        }
    }

    private void startSyncServer()
    {
        // ready() runs off the UI thread; its result is then handed to the activity's UI thread to
        // update the view.
        new Thread() {
        	@Override
        	public void run() {
        		try{
        			debug("doInBackground");
                    PCSyncController controller = getSyncController();
                    final String result = controller.ready(getActivity());
                    
                    debug("onPostExecute: result : " + result);
                    getActivity().runOnUiThread(new Runnable(){

						@Override
						public void run() {
							try{
								
		                        // mCodeTxt is null if the server finished before onViewCreated
		                        // ran; onViewCreated then reads the code itself.
		                        if (mCodeTxt != null)
		                        {
		                            // An empty or null result from ready() means the server did
		                            // not come up, so a fixed failure message is shown instead of
		                            // a code.
		                            if (TextUtils.isEmpty(result))
		                                mCodeTxt.setText("获取验证码失败");
		                            else
		                                mCodeTxt.setText(new StringBuilder().append(result).toString());
		                        }
	                        }catch(Throwable t){
	                        	t.printStackTrace();
	                        }
						}
                    	
                    });
        		} catch (Throwable t) {
        			// Any Throwable from the background work, including one from getActivity() or
        			// ready(), is printed and the thread ends without updating the view.
        			t.printStackTrace();
        		}
        	}
        }.start();
    }
    

    /**
     * Returns the SSID of the current Wi-Fi connection, or an empty string if any step throws.
     */
    private String getWifiName()
    {
        String ssid = "";
        try
        {
            WifiManager wifiManager = (WifiManager) getActivity()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            ssid = wifiInfo.getSSID();
        } catch (Throwable t)
        {
            t.printStackTrace();
        }
        return ssid;
    }
}
