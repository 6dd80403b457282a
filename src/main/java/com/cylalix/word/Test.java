/*
 * Runs a four-choice vocabulary quiz on rows of the "word" table. buildTest picks a random row,
 * puts its meaning on one radio button chosen at random, and fills the other three with meanings
 * from random rows via getFalseAnswer. The next button checks the answer. A right answer moves to
 * a new question at once. A first wrong answer marks the correct choice red, and the following
 * click moves on. The cursor and database stay open until onDestroy.
 */
package com.cylalix.word;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cylalix.word.kaoyan.R;
import com.cylalix.word.util.Manager;
import com.umeng.analytics.MobclickAgent;

import net.sqlcipher.database.SQLiteDatabase;

public class Test extends Activity implements View.OnClickListener {
    private String TAG ;
    private TextView wordtv ;
    private RadioGroup radioGroup1 ;
    /**
     * Row count taken once in onCreate; buildTest draws its random rows from this value.
     */
    private int count ;
    /**
     * View id of the radio button that holds the correct meaning, compared with the checked id in
     * onClick.
     */
    private int right ;
    /**
     * -1 未答错  1 已经答错 
     */
    private int check = -1;
    SQLiteDatabase db;
    int currentCount ; 
    String word;
    Cursor cursor ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test);
        findView();
        
        
        db = SQLiteDatabase.openOrCreateDatabase(getDatabasePath(App.DATAPATH), "com.cylalix.word", null);
        cursor = db.query("word", null, null, null, null,
                null, null);
        count = cursor.getCount();
        if(count == 0 ){
        	 Toast.makeText(this, "\u00fb\ufffd\u0432\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd" , Toast.LENGTH_LONG).show();
        }
        buildTest(cursor);
        
        
         MobclickAgent.onEvent(this, "test");
    }
    private void buildTest(Cursor cursor){
    	// Clears the previous choice so a new question never starts with an answer already
    	// checked.
    	radioGroup1.clearCheck();
    	// The row is random, so the cursor position that the caller set does not decide the
    	// question.
    	if(cursor.moveToPosition(Manager.getRandom(count))){
    		String word =  cursor.getString(cursor.getColumnIndex("word"));
            String meaning = cursor.getString(cursor.getColumnIndex("meaning"));
            int[] rId = new int[]{R.id.radioa,R.id.radiob,R.id.radioc,R.id.radiod};
            int randomRight = Manager.getRandom(4);
            // For example, randomRight 2 makes radioc the correct button.
            right = rId[randomRight];
            ((RadioButton)findViewById(rId[randomRight])).setTextColor(Color.BLACK);
            ((RadioButton)findViewById(rId[randomRight])).setText(meaning);
            for(int i = 0  ; i < 4 ; i ++){
            	if(i == randomRight)
                     continue;
                 // getFalseAnswer moves the cursor, so the question's word and meaning are read
                 // before this loop.
                 meaning = getFalseAnswer(cursor);
                 ((RadioButton)findViewById(rId[i])).setTextColor(Color.BLACK);
                 ((RadioButton)findViewById(rId[i])).setText(meaning);
            }
            wordtv.setTextColor(Color.BLACK);
            wordtv.setText(word);
    	}
    }
    String getFalseAnswer(Cursor cursor){
    	try{
    		// Any row may be drawn, so a wrong answer may equal the correct one. This recurses
    		// until it finds a non-empty meaning, so a table with no meanings never returns.
    		int position = Manager.getRandom(cursor.getCount()) ;
    		// Clamps the row to the last one whenever the random value is not below the count.
    		if( position >= cursor.getCount())
    			position = cursor.getCount() - 1;
    		cursor.moveToPosition(position);
    	}catch(Exception e){
    		return getFalseAnswer(cursor);
    	}
        String meaning = cursor.getString(cursor.getColumnIndex("meaning"));
        if(meaning == null || meaning.length() ==0 ){
            meaning = getFalseAnswer(cursor);
        }
        return meaning;
    }
    private void findView() {
        wordtv = (TextView)this.findViewById(R.id.word);
        radioGroup1 = (RadioGroup)this.findViewById(R.id.radioGroup1);
        
        Button next = (Button)this.findViewById(R.id.next);
        next.setOnClickListener(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    protected void onDestroy() {
    	if(cursor != null){
    		cursor.close();
    		cursor = null;
    	}
    	if(db.isOpen())
    		db.close();
    	if(db != null)
    		db = null;
        super.onDestroy();
    }


	public void onClick(View v) {
		// With nothing checked the id is -1, which never equals a button id, so it counts as a
		// wrong answer.
		int rst = radioGroup1.getCheckedRadioButtonId();
		if(right == rst){ 
			Toast.makeText(this, "\ufffd\ufffd\u0237", Toast.LENGTH_LONG).show();
        	// Steps to the next row, wrapping to the first; buildTest then picks a random row
        	// anyway.
        	if(cursor.moveToNext() || cursor.moveToFirst()){
        		buildTest(cursor);
        	}
        	check = -1;
        }else if(check == 1){
        	if(cursor.moveToNext() || cursor.moveToFirst()){ 
        		buildTest(cursor);
        	}
        	check = -1;
        }else{
        	((RadioButton)findViewById(right)).setTextColor(Color.RED);
        	// Flips check from -1 to 1, so the next click moves on whatever is checked.
        	check *= -1;
        }
	}


}
