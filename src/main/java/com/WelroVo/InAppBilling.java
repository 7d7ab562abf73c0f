/*
 * Static entry points that forward to the single InAppBillingInternal instance. Init or Initialize
 * must run first, because every call except Stop uses that instance, and both of them also ask the
 * billing service whether billing is supported.
 */
package com.WelroVo;

import android.app.Activity;
import android.widget.TextView;

public class InAppBilling {
	
	public InAppBilling() {
	}
	public static void Init(Activity act, TextView msgV){
		
		InAppBillingInternal.Initialize(act, msgV);
		InAppBillingInternal.IsBillingSupported();
		
	}
	
	public static void Initialize(Activity act){
		
		InAppBillingInternal.Initialize(act);
		InAppBillingInternal.IsBillingSupported();
		
	}
	
	public static void Stop(){
		
		InAppBillingInternal.Stop();
		
	}
	/**
	 * Requests a fresh check, but returns the flag as the observer last set it, which starts out
	 * false.
	 */
	public static boolean IsBillingSupported(){
		InAppBillingInternal.IsBillingSupported();
		return InAppBillingInternal.getBillingSupported();
	}
	
	public static boolean RestoreTransaction(){
		return InAppBillingInternal.RestoreTransaction();
	}
	
	public static String  MessageView(){
		String send = "";
		try {
		send = InAppBillingInternal.returnTxtView().getText().toString();
		}catch(Exception e){
			send = e.getMessage();
		}
		return send;
		
	}
	
	public static boolean DummybuyPurchase(){
		return  InAppBillingInternal.BuyDummy(true);
		
	}
	
	public static boolean DummybuyRefund(){
		return  InAppBillingInternal.BuyDummy(false);
		
	}
	
	public static void CheckOwnedIntems(){
		InAppBillingInternal.ReCheckingOwned();
	}
}
