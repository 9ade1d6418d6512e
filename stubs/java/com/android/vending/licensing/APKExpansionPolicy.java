// Stand-in for the Play licensing library's APKExpansionPolicy: holds the expansion files (URL,
// name, size) that a licence answer delivers. The licence server's stand-in delivers none.
package com.android.vending.licensing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class APKExpansionPolicy
{
	private final List<String> m_URLs = new ArrayList<>();
	private final List<String> m_FileNames = new ArrayList<>();
	private final List<Long> m_FileSizes = new ArrayList<>();

	public APKExpansionPolicy(Context context, AESObfuscator obfuscator)
	{
	}

	/** Forgets every expansion file of an earlier answer. */
	public synchronized void resetPolicy()
	{
		m_URLs.clear();
		m_FileNames.clear();
		m_FileSizes.clear();
	}

	public synchronized int getExpansionURLCount()
	{
		return m_URLs.size();
	}

	public synchronized String getExpansionURL(int index)
	{
		return index < m_URLs.size() ? m_URLs.get(index) : null;
	}

	public synchronized String getExpansionFileName(int index)
	{
		return index < m_FileNames.size() ? m_FileNames.get(index) : null;
	}

	public synchronized long getExpansionFileSize(int index)
	{
		return index < m_FileSizes.size() ? m_FileSizes.get(index) : -1;
	}
}
