/*
 * Shows the registration agreement screen without a title bar; its agree button starts
 * RegisteNumActivity.
 */
package com.dralato.talkcat.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.dralato.talkcat.R;

public class RegisterTreatyActivity extends Activity {

    private Button Agress_bnt;// 我同意按钮

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.dralato_registe_agreement);
	iniComponent();
    }

    private void iniComponent() {
	Agress_bnt = (Button) findViewById(R.id.agrss_bnt);
	Agress_bnt.setOnClickListener(bntClick);
    }

    /**
     * The listener starts the next screen but does not finish this one, so pressing Back returns
     * to the agreement.
     */
    public View.OnClickListener bntClick = new View.OnClickListener() {

	@Override
	public void onClick(View v) {

	    Intent intent = new Intent(RegisterTreatyActivity.this, RegisteNumActivity.class);
	    startActivity(intent);
	}
    };

}
