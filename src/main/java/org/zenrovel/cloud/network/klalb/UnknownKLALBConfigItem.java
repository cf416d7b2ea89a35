/*
 * Config item whose type string is handed unchanged to KLALBConfigItem, with no state of its own.
 */
package org.zenrovel.cloud.network.klalb;

/**
 * <pre>  
 * 类名称：UnknownKLALBConfigItem   
 */
public class UnknownKLALBConfigItem extends KLALBConfigItem {

	public UnknownKLALBConfigItem(String type) {
		super(type);
	}

}
