/*
 * Test screen that binds five buttons to the InAppBilling calls and shows their results, along
 * with everything the billing layer logs, in one text view. Passing that view to Init makes it the
 * billing layer's message log, so lines from both sources interleave there.
 */
package com.WelroVo;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class TestActivity extends Activity implements View.OnClickListener {
	Button isSupported;
	Button restoreTrans;
	Button isSurvivalB;
	Button isStoryB;
	Button dummyPurchase;
	Button dummyRefund;
	Button reCheckOwned;
	TextView txtView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.main);
		reCheckOwned = findViewById(R.id.recheck);
		reCheckOwned.setOnClickListener(this);
		this.dummyPurchase = findViewById(R.id.dummy_purchase);
		this.dummyPurchase.setOnClickListener(this);
		this.dummyRefund = findViewById(R.id.dummy_refund);
		this.dummyRefund.setOnClickListener(this);
		this.isSupported = findViewById(R.id.is_supported);
		this.isSupported.setOnClickListener(this);

		this.restoreTrans = findViewById(R.id.restore_transactions);
		this.restoreTrans.setOnClickListener(this);
		this.txtView = findViewById(R.id.logger);
		this.txtView.setTextColor(getResources().getColor(0x7f040002));
		txtView.setText("");
		isSupported.setEnabled(true);
		restoreTrans.setEnabled(true);
		
		super.onCreate(savedInstanceState);
		// Only the first Init creates the billing instance, so a recreated activity keeps logging
		// to the view that was first passed in.
		InAppBilling.Init(this, txtView);
		// Each IsBillingSupported call also appends a supported or not-supported line to txtView,
		// so this line and the next one each add one.
		Log.d ("MY_TAG", Boolean.toString(InAppBilling.IsBillingSupported()) +" is supported");
		txtView.append("Trying to check billing supported  " + Boolean.toString(InAppBilling.IsBillingSupported())+"\n");
		
	}
	
	@Override
	public void onClick(View v) {
	if(v == this.isSupported){
		boolean supported = InAppBilling.IsBillingSupported();
		Log.d ("My_TAG", Boolean.toString(supported)+" supported");
		txtView.append("Billing supported: " + Boolean.toString(supported)+"\n");
	}
	else if (v == restoreTrans){
		// The billing layer appends its own success or error line before this result comes back,
		// so two lines appear per click.
		boolean trans_restore = InAppBilling.RestoreTransaction();
		Log.d ("My_TAG", Boolean.toString(trans_restore)+ " Restore request");
		txtView.append("Trying to restore transaction: " + Boolean.toString(trans_restore)+"\n");
	}
	else if (v == dummyPurchase){
		boolean purchase_sent = InAppBilling.DummybuyPurchase();
		Log.d ("My_TAG", Boolean.toString(purchase_sent)+ "Dummy purchase send");
		txtView.append("Dummy purchase send: " + Boolean.toString(purchase_sent)+"\n");
	}
	else if (v == dummyRefund){
		boolean refund_sent = InAppBilling.DummybuyRefund();
		Log.d ("My_TAG", Boolean.toString(refund_sent)+ "Dummy refund send");
		txtView.append("Dummy refund send: " + Boolean.toString(refund_sent)+"\n");
	}
	else if (v == reCheckOwned)
		InAppBilling.CheckOwnedIntems();
	}
}
