/*
 * Empty subclass of JPush's JCommonService that inherits all of its behaviour unchanged.
 */
package com.garrolia.deyanshop.service;

import cn.jpush.android.service.JCommonService;

public class PushService extends JCommonService {

}
