package com.android.vending.billing;

import android.os.Bundle;

interface IMarketBillingService {
	Bundle sendBillingRequest(in Bundle bundle);
}
