/*
 * Shows a title-less dialog where the user edits a share description and picks Facebook or
 * Instagram. The caller reads the outcome from the public fields nMode and sDesc once the dialog
 * has been dismissed. The constructor text fills the edit box in onCreate; edited text is copied
 * back to sDesc only by the two share buttons.
 */
package com.sylalin.freshmen;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.mireria.enterprise.freshmen1.R;

public class ShareDialog extends Dialog{
	public ShareDialog(Context con, String text) {
		super(con);
		mContext = con;
		sDesc = text;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A transparent window background lets the shape of the dlg_share layout show through.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.dlg_share);	
		findViewById(R.id.btnViaFB).setOnClickListener(mClickListener);
		findViewById(R.id.btnViaInst).setOnClickListener(mClickListener);
		findViewById(R.id.imgDlgClose).setOnClickListener(mClickListener);
		
		edtDesc = (EditText)findViewById(R.id.edtDesc);
		edtDesc.setText(sDesc);
	}

	// nMode: 0 = closed, 1 = share via Facebook, 2 = share via Instagram
	View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
				case R.id.btnViaFB:
					sDesc = edtDesc.getText().toString();
					nMode = 1;
					dismiss();
					break;
				case R.id.btnViaInst:
					sDesc = edtDesc.getText().toString();
					nMode = 2;
					dismiss();
					break;
				case R.id.imgDlgClose:
					// Closing keeps sDesc as the constructor text, discarding any edits.
					nMode = 0;
					dismiss();
					break;
			}
		}
	};
	
	/**
	 * Stays 0 when the dialog is dismissed in a way other than its buttons, such as the back key.
	 */
	public int nMode = 0;
	public String sDesc;
	
	private EditText edtDesc;
	private Context mContext;
}
