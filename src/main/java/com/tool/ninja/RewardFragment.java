/*
 * Redeems one gift code for a list of player ids typed one per line. A button click starts a
 * worker thread that, for each id, fetches the player's name and title, then submits the code.
 * Each id's result goes through a Handler that appends it to the output text view. The id list is
 * stored under "reward" in the "CC_SP" preferences on each click and restored into the ids field
 * in onResume. onCreateView must run first, since it sets the preferences and view fields that
 * both onResume and the click path use.
 */
package com.tool.ninja;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

public class RewardFragment extends Fragment {

    /**
     * Assigned in onCreateView and null before it.
     */
    private SharedPreferences sharedPreferences;
    private String TAG = MainActivity.TAG;
    Button drawButton = null;
    EditText editText = null;
    EditText idsEditText = null;
    TextView textView = null;
    /**
     * Filled only by initNetData, one entry per downloaded line.
     */
    private ArrayList<String> idList = new ArrayList<>();

    /**
     * The no-argument Handler binds to the creating thread's Looper, so worker threads pass text
     * here and it is appended as one line per message, in send order.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            textView.append(msg.obj+"\n");
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "onresume");
        // The empty default leaves the ids field blank on first launch.
        String ids = sharedPreferences.getString("reward", "");
        idsEditText.setText(ids);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_reward, container, false);
        // Takes its context from container, so this needs a non-null container.
        sharedPreferences = container.getContext().getSharedPreferences("CC_SP", Context.MODE_PRIVATE);

        drawButton = rootView.findViewById(R.id.drawButton);
        editText = rootView.findViewById(R.id.editText);
        textView = rootView.findViewById(R.id.textView);
        idsEditText = rootView.findViewById(R.id.idsEditText);

        drawButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The code is read at click time and captured as a final argument for the worker.
                String code = editText.getText().toString();
                Log.v(TAG,code);
                Toast.makeText(getActivity(), "领取中，请稍后", Toast.LENGTH_SHORT).show();
                // setText clears the previous run's output before new lines are appended.
                textView.setText("领取开始\n");
                receiveAward(code);
            }
        });



        return rootView;
    }

    private void receiveAward(final String code){
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                String ids = idsEditText.getText().toString();
                // split drops trailing empty strings, so "a\nb\n" gives two ids, but an empty
                // field gives one empty id that is still requested and reported.
                String items[] = ids.split("\n");

                // Saved before any request, so the list persists even if every request fails;
                // apply writes asynchronously.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("reward", ids);
                editor.apply();


                for (int i = 0; i < items.length; i++){
                    String id = items[i];
                    HttpURLConnection connection;
                    BufferedReader reader = null;

                    // Declared inside the loop so one id's values never carry into the next id's
                    // line.
                    String name = "";
                    String title = "";
                    String msg = "";
                    try{
                        URL url = new URL("http://statistics.pandadastudio.com/player/simpleInfo?uid=" + id);
                        connection = (HttpURLConnection) url.openConnection();

                        // A status other than 200 leaves name and title empty and still goes on to
                        // the gift code request.
                        if(connection.getResponseCode() == 200){
                            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                            String line;
                            String str="";
                            while((line = reader.readLine()) != null){
                                str += line;
                            }
                            reader.close();
                            Log.d(TAG,str);
                            JSONObject root = new JSONObject(str);

                            // A missing "data", "name" or "title" throws here, jumping to the
                            // catch and skipping the gift code request for this id.
                            JSONObject dataObj = root.getJSONObject("data");
                            name = dataObj.getString("name");
                            Log.d(TAG, "name=" + name);
                            title = dataObj.getString("title");
                            Log.d(TAG, "title=" + title);

                        }

                        // id and code are concatenated into the query as typed, without encoding.
                        URL url2 = new URL("http://statistics.pandadastudio.com/player/giftCode?uid=" + id + "&code=" + code);
                        connection = (HttpURLConnection) url2.openConnection();
                        connection.setUseCaches(false);

                        if(connection.getResponseCode() == 200){
                            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                            String line;
                            String str="";
                            while((line = reader.readLine()) != null){
                                str += line;
                            }
                            reader.close();
                            Log.d(TAG,str);
                            JSONObject root = new JSONObject(str);

                            // msg holds the server's "msg" field, which becomes the last column of
                            // the posted line.
                            msg = root.getString("msg");
                            Log.d(TAG, "msg=" + msg);

                        }

                    }
                    catch(Exception e){
                        // Any exception ends the work for the current id only; the loop continues
                        // with the next id.
                        e.printStackTrace();
                        msg = e.toString();
                    }




                    // A line is posted for every id; after an exception msg holds its text. Fields
                    // that were never filled stay empty, so id "123" with both responses not 200
                    // shows "123,,,".
                    Message sendMsg = new Message();
                    sendMsg.obj = id+","+name+","+title+","+msg;
                    handler.sendMessage(sendMsg);
                }

                // Sent after every per-id message, so the Handler shows the completion line last.
                Message sendMsg = new Message();
                sendMsg.obj = "领取完成";
                handler.sendMessage(sendMsg);
            }
        });
        t.start();
    }

    private void initNetData() {
        // Returns once the list has entries; a failed or non-200 fetch leaves it empty, so a later
        // call retries.
        if(idList.size() > 0){
            return;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn;
                BufferedReader br = null;
                try{
                    // The current time is appended as a query value so each request URL differs,
                    // which together with setUseCaches(false) keeps a cached copy from being used.
                    URL url = new URL("https://raw.githubusercontent.com/example-user/NinjaMustDie3/master/id_list.js?t=" + System.currentTimeMillis());
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setUseCaches(false);

                    if(conn.getResponseCode() == 200){
                        br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                        String line;
                        while((line = br.readLine()) != null){
                            // Each raw line is added as is, blank lines included.
                            idList.add(line);
                        }
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                }
                finally {
                    // br stays null when the status is not 200 or the connection fails before
                    // reading.
                    if(br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        t.start();
    }
}
