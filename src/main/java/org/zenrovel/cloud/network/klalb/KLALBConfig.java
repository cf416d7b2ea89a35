/*
 * A JSON-backed list of configuration items. Main loads klalb-config.json from the working
 * directory and prints it both as an object and as pretty-printed JSON.
 */
package org.zenrovel.cloud.network.klalb;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.zenrovel.cloud.network.MultipurposeSocketAddress;

public class KLALBConfig extends ArrayList<KLALBConfigItem> {
	public static void main(String[] args) throws UnknownHostException, JsonSyntaxException,
			JsonIOException, FileNotFoundException {
		GsonBuilder gb = new GsonBuilder().setPrettyPrinting();
		// Type adapters are registered before create, because a Gson instance built earlier would
		// not use them.
		MultipurposeSocketAddress.registerToGsonBuilder(gb);
		KLALBConfigItem.registerToGsonBuilder(gb);
		Gson gson = gb.create();
		KLALBConfig kc = gson.fromJson(new FileReader(new File("klalb-config.json")), KLALBConfig.class);
		System.out.println(kc);
		String s = gson.toJson(kc);
		System.out.println(s);
	}
}
