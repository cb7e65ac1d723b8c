/*
 * Contract for saving data to a stream, loading it back with a success flag, and managing named
 * codec options.
 */
package com.lorrerel.ui;

import java.io.InputStream;
import java.io.OutputStream;

public interface DataCodec {
	
	public void saveToStream(OutputStream outputStream) throws Exception;
	
	public boolean loadFromStream(InputStream inputStream) throws Exception;
	
	public void clearCodecOptions();
	
	public void putCodecOption(String name, Object value);
	
	public Object getCodecOption(String name);
	
}
