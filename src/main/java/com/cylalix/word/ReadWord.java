/*
 * Shows rows of the "word" table as swipeable cards in a gallery and lets the user mark,
 * favourite, delete or hear the word on the selected card. onCreate picks a mode from the "from"
 * extra. initData opens the database and queries it with the caller's "selection" clause. The
 * single cursor is shared by the adapter, onItemSelected and the handler. onItemSelected moves the
 * cursor to the selected row and copies its word and pron into fields that the button handlers
 * read. In LISTENER mode the handler advances one card every 3 seconds and each selection is
 * spoken. onDestroy stops the advance and closes the cursor and database.
 */
package com.cylalix.word;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.waps.AdView;

import com.cylalix.word.db.DbMgr;
import com.cylalix.word.kaoyan.R;
import com.cylalix.word.util.AdManager;
import com.cylalix.word.util.SettingMgr;
import com.cylalix.word.util.SpeechMgr;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.database.SQLiteDatabase;

public class ReadWord extends Activity implements Handler.Callback, View.OnClickListener, AdapterView.OnItemSelectedListener {
    CustomGallery gallery ;
    private SQLiteDatabase db;
    private Cursor cursor;
    /**
     * Mode chosen once in onCreate. It decides whether cards auto-advance and are spoken
     * (LISTENER), and whether selecting, favouriting and deleting write to the database (READ and
     * WORDEX only).
     */
    FromSrc from;
    /**
     * Word of the currently selected row, set in onItemSelected; it stays null until the first
     * selection, and the fav, delete and sound handlers act on it.
     */
    String word = null;
    Handler handler;
    private static final int LISTENER_NEXT = 0;
    int position;
    String level = "2";
    /**
     * Read in bindView on every bind, so a change here only affects cards bound afterwards, not
     * the card already on screen.
     */
    Boolean isShowWordEx = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before initData, because initData may already post the first LISTENER_NEXT in
        // listener mode.
        handler = new Handler(this);
        setContentView(R.layout.read);
        int level = getIntent().getIntExtra("level", 4);
        String form = getIntent().getStringExtra("from");
        // Matching ignores case, so "MyWord" selects MYWORD; a missing or unrecognised value falls
        // back to READ.
        if(form != null){
        	if("listener".equalsIgnoreCase(form)){
        		from = FromSrc.LISTENER;
        	}else if("myword".equalsIgnoreCase(form)){
        		from = FromSrc.MYWORD;
        	}else if("wordex".equalsIgnoreCase(form)){
        		from = FromSrc.WORDEX;
        		isShowWordEx =true;
        	}else{
        		from = FromSrc.READ;
        	}
        }else{
        	from = FromSrc.READ;
        }
        // A raw SQL WHERE clause passed straight to the query; without it every row of the table
        // is shown.
        String selection  = getIntent().getStringExtra("selection");
        initData(level,selection);
        initAD();
    }
    private void initAD(){
    	LinearLayout AdLayout = (LinearLayout)findViewById(R.id.AdLinearLayout);
    	AdView adView = new AdView(this,AdLayout);
		adView.DisplayAd();
    }

    private void initData(int level, String selection){
    	this.level = getString(R.string.version_code);
    	File file = new File(App.DATAPATH);
    	long now = System.currentTimeMillis();
        // Opens the word database file named by App.DATAPATH with a passphrase; the timing log
        // measures only this open call.
        db = SQLiteDatabase.openOrCreateDatabase(file, "com.cylalix.word", null);
        Log.e("TAG","openOrCreateDatabase:"+(System.currentTimeMillis() - now));
        now = System.currentTimeMillis();
        // All columns are fetched because bindView and onItemSelected read word, example, level,
        // section, year, type and pron, not only the three mapped columns. The cursor stays open
        // until onDestroy.
        cursor = db.query("word", null, selection, null, null, null, null);
        Log.e("TAG", "build cursor:"+(System.currentTimeMillis() - now));
        
        gallery = (CustomGallery) findViewById(R.id.gallery);
        // The column names pair up by index with the view ids below: word to R.id.word, symbol to
        // R.id.symbol, meaning to R.id.meaning. This local array shadows the mode field of the
        // same name.
        String[] from = new String[] { "word", "symbol", "meaning"};
        GalleryCursorAdapter iAdapter = new GalleryCursorAdapter(this, R.layout.gallery_item, cursor, from, new int[]{R.id.word,R.id.symbol,R.id.meaning});
        gallery.setAdapter(iAdapter);
        gallery.setOnItemSelectedListener(this);
        // Arms the first advance; after that onItemSelected re-arms it on every selection, so the
        // chain continues card by card.
        if(this.from == FromSrc.LISTENER){
        	handler.removeMessages(LISTENER_NEXT);
			handler.sendEmptyMessageDelayed(LISTENER_NEXT,3000);
        }
    
        Button getWordExBtn = (Button) this.findViewById(R.id.getMoreWord);
        // Decides whether the extra exam block may be shown. With ads off or for a top user, it is
        // shown and the button is hidden; otherwise the three-day trial check below decides.
        if(AdManager.getInstance().isShowAd()){
        	boolean toptuer = AdManager.getInstance().readAdSetting(this, "TOP_USER");
	        if(toptuer){
	        	getWordExBtn.setVisibility(View.GONE);
	        	isShowWordEx = true;
	        }else{
	        	String firstInstall = SettingMgr.getStringVaule(this, com.cylalix.word.util.SettingMgr.FRIST);
	    		Date date = new Date();
	    		// The 24-hour text sorts in time order; it is compared with the stored first-install string.
	    		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	    		// three days before now
	    		String ms = df.format(date.getTime() - 86400000 * 3);
	    		// With first install four days ago, the three-days-ago text sorts later, so the
	    		// trial is over: the button appears and isShowWordEx keeps the value set in
	    		// onCreate, which is still true in WORDEX mode.
	    		if(ms.compareToIgnoreCase(firstInstall) > 0){
	    			getWordExBtn.setVisibility(View.VISIBLE);
	    			// If the user is already a top user, the block is switched on for cards bound
	    			// from now on; otherwise this starts the upgrade flow instead.
	    			getWordExBtn.setOnClickListener(new View.OnClickListener() {	
	    				public void onClick(View v) {
	    					if(AdManager.getInstance().readAdSetting(ReadWord.this, "TOP_USER")){
	    						isShowWordEx = true; 
	    					}else{
	    						AdManager.getInstance().upToTopUser(ReadWord.this);
	    					}
	    				}
	    			});
	    		}else{
	    			isShowWordEx = true;
	    			getWordExBtn.setVisibility(View.GONE);
	    		}
	        }
        }else{
        	isShowWordEx = true;
        	getWordExBtn.setVisibility(View.GONE);
        }
    }
    /**
     * SPEECH_INIT_SUCCESS and SPEECH_INIT_FAILED are the outcomes of speech-engine setup; a failure
     * also disables the sound button.
     * Returning false lets the Handler fall through to its own handleMessage.
     */
    public boolean handleMessage(Message s) {
        // LISTENER_NEXT comes from this activity's own delayed messages; the speech codes come
        // from messages that other code delivers to this handler.
        switch (s.what){
	        case LISTENER_NEXT:
	        	 // The auto-advance moves from the card shown to the next one while another row exists.
	        	 if(cursor.getCount() > gallery.getSelectedItemPosition() + 1){
	                 position = gallery.getSelectedItemPosition() + 1;
	                 gallery.setSelection(position);
	             }
	        	
        	 break;
        	case SpeechMgr.SPEECH_INIT_SUCCESS :
        		Toast.makeText(this, "初试化发音引擎成功" ,Toast.LENGTH_LONG).show();
        		break;
        	case SpeechMgr.SPEECH_INIT_FAILED :
        		findViewById(R.id.sound).setEnabled(false);
	        	Toast.makeText(this, "初试化发音引擎失败" , Toast.LENGTH_LONG).show();
	        	break;
        }
        return false;
    }
    /**
     * Reassigned on every bind, so it refers to the button of the most recently bound card, which
     * may be a neighbour of the visible card.
     */
    public Button soundBtn ;
    /**
     * Binds each row and also writes the outer soundBtn field. The gallery may bind neighbouring
     * views, so the word and url that the buttons act on are taken from the selected row in
     * onItemSelected.
     */
    class GalleryCursorAdapter extends SimpleCursorAdapter{
        private static final String TAG = "GalleryCursorAdapter";
        private View favBtn;
        private Button deleteBtn;
        public GalleryCursorAdapter (Context context, int layout, Cursor c,
                String[] from, int[] to){
            super(context, layout, c, from, to);
        }
        /**
         * Binds one card: the mapped text columns come from the superclass, then the exam block,
         * the level tags and the highlighted example are set by hand. A recycled view may still
         * carry an earlier row's state, so every optional part is set or hidden explicitly on each
         * call.
         */
        public void bindView (View view, Context context, Cursor cursor){
            super.bindView(view, context, cursor);
            soundBtn = (Button) view.findViewById(R.id.sound);
            deleteBtn = (Button)view.findViewById(R.id.delete);
            favBtn = view.findViewById(R.id.fav);
            // The row-specific parts, including the word, are only touched when the cursor
            // points at a real row.
            if(!cursor.isBeforeFirst()){
            	String word=cursor.getString(cursor.getColumnIndex("word"));
            	String eg  =cursor.getString(cursor.getColumnIndex("example"));
            	String level = cursor.getString(cursor.getColumnIndex("level"));
            	 if(isShowWordEx){//考研用词是否显示
                 	try{
						String meaning = cursor.getString(cursor.getColumnIndex("section"));
			         	String year = cursor.getString(cursor.getColumnIndex("year"));
						String meaningEx = cursor.getString(cursor.getColumnIndex("type"));
						String eg_ex = cursor.getString(cursor.getColumnIndex("pron"));
						// The block is hidden only when section, year and pron are all blank; a
						// non-empty type alone does not keep it visible.
						if((meaning == null || meaning.trim().length() == 0) && (year == null || year.trim().length() == 0) && (eg_ex == null || eg_ex.trim().length() == 0)){
							view.findViewById(R.id.wordLayoutex).setVisibility(View.GONE);
						}else{
							view.findViewById(R.id.wordLayoutex).setVisibility(View.VISIBLE);
							// At most the first four characters of year are shown, for example
							// "2011-x" becomes "2011". A null year or pron throws here, and the
							// catch below hides the block rather than show an earlier row's text.
							int pos = year.length() < 4 ? year.length() : 4;
							((TextView)view.findViewById(R.id.example_ex_title)).setText(year.substring(0, pos)+" : "+meaning);
							((TextView)view.findViewById(R.id.example_ex_meaning)).setText(meaningEx);
							// The pron column, which onItemSelected also passes to the speech call
							// as the url, is shown here as the highlighted example text.
							hightlightKeyWord((TextView)view.findViewById(R.id.example_ex), word, eg_ex.trim());
						}
					}catch(Exception e){
						view.findViewById(R.id.wordLayoutex).setVisibility(View.GONE);
					}
                 }else{
                	 view.findViewById(R.id.wordLayoutex).setVisibility(View.GONE);
                 }
            	// A recycled view starts with every tag green again, so no tag of an earlier row stays.
            	view.findViewById(R.id.senorTag).setBackgroundResource(R.drawable.senor_green);
            	view.findViewById(R.id.fourTag).setBackgroundResource(R.drawable.four_green);
            	view.findViewById(R.id.sixTag).setBackgroundResource(R.drawable.six_green);
            	view.findViewById(R.id.yanTag).setBackgroundResource(R.drawable.yan_green);
            	view.findViewById(R.id.tTag).setBackgroundResource(R.drawable.t_green);
            	view.findViewById(R.id.yasiTag).setBackgroundResource(R.drawable.yasi_green);
            	if(level != null){
            		// level is treated as a set of digit characters, and each digit from 2 to 7
            		// turns on its own tag.
            		if( level.indexOf('2') != -1)
            			view.findViewById(R.id.senorTag).setBackgroundResource(R.drawable.senor_red);
            		if( level.indexOf('3') != -1)
            			view.findViewById(R.id.fourTag).setBackgroundResource(R.drawable.four_red);
            		if( level.indexOf('4') != -1)
            			view.findViewById(R.id.sixTag).setBackgroundResource(R.drawable.six_red);
            		if( level.indexOf('5') != -1)
            			view.findViewById(R.id.yanTag).setBackgroundResource(R.drawable.yan_red);
            		if( level.indexOf('6') != -1)
            			view.findViewById(R.id.tTag).setBackgroundResource(R.drawable.t_red);
            		if( level.indexOf('7') != -1)
            			view.findViewById(R.id.yasiTag).setBackgroundResource(R.drawable.yasi_red);
            	}
            	hightlightKeyWord((TextView)view.findViewById(R.id.example), word, eg);
            }
            // Each button calls back into the activity, which acts on the fields set by
            // onItemSelected, not on the row that was bound here.
            soundBtn.setOnClickListener(ReadWord.this);
            deleteBtn.setOnClickListener(ReadWord.this);
            favBtn.setOnClickListener(ReadWord.this);
            
            TextView countView = (TextView)view.findViewById(R.id.count);
            // The counter is cleared on every bind; 242: alpha 30 of 255 leaves the arrows about
            // 12 percent opaque.
            countView.setText("");
            ImageView nextImageView = (ImageView)view.findViewById(R.id.next);
            nextImageView.getBackground().setAlpha(30);
            ImageView preImageView = (ImageView)view.findViewById(R.id.pre);
            preImageView.getBackground().setAlpha(30);
        }
        /**
         * The word is matched as plain text, case-insensitively. A null or empty example leaves
         * the TextView's earlier text in place.
         */
        private void hightlightKeyWord(TextView tv, String word,String eg){
            if(eg != null && eg.length() > 0){
                SpannableString s = new SpannableString(eg);
                // Pattern.quote makes characters such as '.' in the word match literally. Matches
                // are not limited to whole words: for the word "set", the "Set" in "Setting" is
                // coloured too.
                Pattern p = Pattern.compile(Pattern.quote(word),Pattern.CASE_INSENSITIVE);
                Matcher m = p.matcher(s);
                while (m.find()) {
                    int start = m.start();
                    int end = m.end();
                    // Each occurrence gets its own span; the colour resource is looked up again
                    // for every match.
                    s.setSpan(new ForegroundColorSpan(getApplicationContext().getResources().getColor(R.color.word_hight_light)), start, end,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                tv.setText(s);    

            }

        }
    }
    
    /**
     * Pron value of the selected row, passed to the speech calls as the url.
     */
    private String url ; 

    /**
     * Moves the shared cursor to the selected row before reading, because binding views also moves
     * the same cursor to other rows.
     */
    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
        cursor.moveToPosition(position);
        word = cursor.getString(cursor.getColumnIndex("word"));
        url = cursor.getString(cursor.getColumnIndex("pron"));
        // In LISTENER mode each selection re-arms the 3-second advance and speaks.
        if(from == FromSrc.LISTENER){
        	handler.removeMessages(LISTENER_NEXT);
			handler.sendEmptyMessageDelayed(LISTENER_NEXT,3000);
            SpeechMgr.getInstance().speech(this,word, url);
        }
        // Recording a read happens only in READ and WORDEX modes; LISTENER and MYWORD only browse.
        if(from == FromSrc.READ || from == FromSrc.WORDEX){
        	DbMgr.getInstance().readWord(db, word);
        }
    }
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    enum FromSrc{
    	LISTENER,MYWORD ,READ, WORDEX
    }
    
	/**
	 * Acts on the word and url of the last selection. Fav and delete write only in READ and WORDEX
	 * modes, and the card stays in the gallery afterwards.
	 */
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.fav:
				if(from == FromSrc.READ || from == FromSrc.WORDEX){
					DbMgr.getInstance().addFav(db, word);
					Toast.makeText(this, word + "已经加到到重点词库", Toast.LENGTH_SHORT).show();
				}
			break;
			case R.id.delete:
				if(from == FromSrc.READ || from == FromSrc.WORDEX){
					DbMgr.getInstance().deleteWord(db, word);
					Toast.makeText(this, "已经从单词库中删除了"+word, Toast.LENGTH_SHORT).show();
				}
				
			break;
			case R.id.sound:
			    // Same gate as the exam block: with ads on, only a top user hears the word; anyone
			    // else gets the upgrade prompt and a toast.
			    if(AdManager.getInstance().isShowAd()){
			    	if(AdManager.getInstance().readAdSetting(this, "TOP_USER")){
			    		SpeechMgr.getInstance().speech(this, word, url);
			    	}else{
			    		AdManager.getInstance().upToTopUser(this);
			    		Toast.makeText(this, "该项功能为高级研友专享，请升级为高级研友", Toast.LENGTH_LONG).show();
			    	}
			    }else{
			    	SpeechMgr.getInstance().speech(this, word, url);
			    }
			break;
		}
	}
	@Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onDestroy() {
        // The database is closed after the cursor that was read from it.
        super.onDestroy();
        // A queued listener advance would read the cursor closed below.
        handler.removeMessages(LISTENER_NEXT);
        if(cursor!= null)
            cursor.close();
        if(db != null)
            db.close();
    }
}
