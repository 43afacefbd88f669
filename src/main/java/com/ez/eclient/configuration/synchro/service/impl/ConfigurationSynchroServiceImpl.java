/*
 * Keeps local mirrors of configurations in step with versions delivered from outside, using one of
 * three handler kinds: properties, JSON text, or a directory unpacked from a zip. Each registered
 * configuration has a current content file and a meta properties file that records its applied
 * version and configuration id. newVersionAvailable stores a delivered version under a per-id
 * storage directory through the format's handler, then writes a versioned meta marker.
 * scanConfiguration finds the newest marked version and, guided by ignore and apply markers in the
 * meta file, skips it, applies it, or dispatches a SyncAvailable event so a listener can call
 * resolveSync. Applying puts the stored version in place, updates the meta file and dispatches
 * SyncApplied; start must come before registration and most calls, and stop forgets all
 * registrations.
 */
package com.ez.eclient.configuration.synchro.service.impl;

import com.ez.eclient.configuration.synchro.internal.Messages;
import com.ez.eclient.configuration.synchro.service.ConfigurationDescription;
import com.ez.eclient.configuration.synchro.service.ConfigurationEvent;
import com.ez.eclient.configuration.synchro.service.ConfigurationFormat;
import com.ez.eclient.configuration.synchro.service.ConfigurationListener;
import com.ez.eclient.configuration.synchro.service.ConfigurationSynchroService;
import com.ez.eclient.configuration.synchro.service.ConfigurationVersionChanged;
import com.ez.eclient.configuration.synchro.service.Constants;
import com.ez.eclient.configuration.synchro.service.DirectoryConfiguration;
import com.ez.eclient.configuration.synchro.service.EventType;
import com.ez.eclient.configuration.synchro.service.JsonConfiguration;
import com.ez.eclient.configuration.synchro.service.LogUtil;
import com.ez.eclient.configuration.synchro.service.PropertiesInterceptor;
import com.ez.eclient.configuration.synchro.service.SyncResolution;
import com.ez.eclient.configuration.synchro.service.impl.vfile.VersionableFile;
import com.ez.json.tools.converter.PropertiesConverter;
import com.ez.json.tools.validator.JsonValidator;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.nio.CharBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.json.Json;
import javax.json.JsonReader;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Minimalist configuration file synchronization service.
 */
public class ConfigurationSynchroServiceImpl implements ConfigurationSynchroService {
	static public final String COPYRIGHT="\n\nLicensed Materials - Property of Example Corp.\n5737-B16\n\u00a9 Copyright Example Corp. 2003, 2018.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp.\n\n";
	static Logger L=LoggerFactory.getLogger(ConfigurationSynchroServiceImpl.class);

	/**
	 * Version initial value. 
	 */
	public final static int VERSION_INIT=-1;
	/**
	 * Marker file extension.
	 * 
	 * {unique id}.meta
	 */
	public final static String META_FILE_EXT=".meta";
	/**
	 * Configuration file extension.
	 */
	public final static String FILE_EXT=".prefs";

	/**
	 * Key in a meta file holding the applied version; touchMeta writes it first and getVersion
	 * reads it, treating a missing or malformed value as VERSION_INIT.
	 */
	public final static String PROP_VERSION="ez.version";
	/**
	 * Written by touchMeta between its two entries, giving the line break that Properties.load
	 * splits on.
	 */
	public final static String PROP_SEPARATOR="\n";

	/**
	 * Key holding the configuration id the applied version belongs to; getConfigId throws when it
	 * is absent.
	 */
	public final static String PROP_VERSION_CONFIG_ID="ez.config_id";
	/**
	 * Ignore markers, set by resolveSync with Ignore; scanConfiguration skips a stored version
	 * only when both the version and the id match it under the service's own id.
	 */
	public final static String PROP_VERSION_IGNORE="ez.ignore_version";
	public final static String PROP_CONFIG_ID_IGNORE="ez.ignore_config_id";
	/**
	 * Apply markers, set by resolveSync with Apply or Postpone; when scanConfiguration finds a
	 * newest stored version equal to them under the current id, it applies it without asking
	 * listeners, which is how a postponed version takes effect at the next registration.
	 */
	public final static String PROP_VERSION_APPLY="ez.apply_version";
	public final static String PROP_CONFIG_ID_APPLY="ez.apply_config_id";

	/**
	 * Registered configurations by unique id; filled by registerConfiguration and emptied by stop,
	 * so configurations must be registered again after each start.
	 */
	final HashMap<String,ConfigurationInfo> configs=new HashMap<String,ConfigurationInfo>();
	/**
	 * Receives listener registrations and queues events; a DefaultEventDispatcher is used when the
	 * constructor gets null.
	 */
	final EventDispatcher ed;
	/**
	 * Mirror location given to descriptions that have none.
	 */
	final String defaultLocation;
	// Configuration id given to the service
	final String configId;

	/**
	 * Set by start and cleared by stop; most public methods throw IllegalStateException while it
	 * is false.
	 */
	boolean run=false;

	public ConfigurationSynchroServiceImpl(String configId,String defaultLocation,EventDispatcher ed) {
		// Both ids are required; a null dispatcher is replaced rather than rejected.
		if(configId==null)
			throw new IllegalArgumentException("configId");
		if(defaultLocation==null)
			throw new IllegalArgumentException("defaultLocation");
		if(ed!=null)
			this.ed=ed;
		else
			this.ed=new DefaultEventDispatcher();
		this.configId=configId;
		this.defaultLocation=defaultLocation;
	}

	@Override
	public void start() {
		if(run)
			throw new IllegalStateException("Already running.");
		// run is set in finally, so it becomes true even if the dispatcher fails to start, and a
		// second start then throws.
		try {
			ed.start();
		} finally {
			run=true;
		}
	};

	@Override
	public synchronized void stop() {
		if(!run)
			throw new IllegalStateException("Not runing.");
		// Only in-memory registrations are dropped; nothing on disk is touched, and run is cleared
		// even if the dispatcher fails to stop.
		try {
			ed.stop();
			configs.clear();
		} finally {
			run=false;
		}
	};

	@Override
	public synchronized void registerListener(String idQualifier,ConfigurationListener listener) {
		ed.registerListener(idQualifier,listener);
	}

	@Override
	public synchronized void registerListener(ConfigurationListener listener) {
		ed.registerListener(listener);
	}

	@Override
	public synchronized void registerConfiguration(ConfigurationDescription description) {
		registerConfiguration(description,null);
	}

	@Override
	public synchronized void registerConfiguration(ConfigurationDescription description,ConfigurationListener listener) {
		if(!run)
			throw new IllegalStateException("Not runing.");

		if(configs.containsKey(description.getUniqueId()))
			throw new IllegalArgumentException("Already registered: "+description.getUniqueId());

		// The listener is bound to the unique id before any file work, so it can receive events
		// from the scan at the end of this method.
		if(listener!=null)
			ed.registerListener(description.getUniqueId(),listener);

		// A description without mirror location is replaced by a copy pointing at the default
		// location; that copy is what gets stored and used for every path.
		if(description.getMirrorLocation()==null) {
			description=description.copy(defaultLocation);
			L.debug(String.format("Configuration %s: location not set, fallback to default %s",description.getUniqueId(),defaultLocation));
		}

		// The entry is registered before the files are prepared; if they can't be, the id and its
		// listener are unregistered again so that a later attempt can register it.
		ConfigurationInfo ci=new ConfigurationInfo(description,this);
		configs.put(description.getUniqueId(),ci);
		try {
			ci.handler.ensureStorageDir(configId);
			ci.handler.ensureCurrentFiles(configId);
		} catch(RuntimeException x) {
			unregisterConfiguration(description.getUniqueId());
			throw x;
		}
		// A scan right after registration picks up versions stored earlier, so a postponed version
		// is applied now and a pending one is announced to listeners.
		scanConfiguration(ci);
	}

	@Override
	public synchronized void unregisterConfiguration(String uniqueId) {
		if(!run)
			throw new IllegalStateException("Not running.");
		// Removes the listener binding and the entry; the files on disk stay, so a later
		// registration sees the same applied version.
		ed.unregisterListener(uniqueId);
		configs.remove(uniqueId);
	}

	@Override
	synchronized public ConfigurationDescription getDescription(String uniqueId) {
		ConfigurationInfo ci=configs.get(uniqueId);
		if(ci!=null)
			return ci.d;
		else
			return null;
	}

	@Override
	public String getFilePath(String uniqueId,long version) {
		if(!run)
			throw new IllegalStateException("Not running.");

		ConfigurationInfo ci=configs.get(uniqueId);
		if(ci==null)
			throw new IllegalArgumentException("Not registered: "+uniqueId);

		// Versioned path under the storage directory of the service's configuration id, or the
		// unsuffixed name there for VERSION_INIT and below; the file need not exist.
		return ci.getFile(configId,version).getAbsolutePath();
	}

	@Override
	public synchronized void resolveSync(String uniqueId, SyncResolution r, String configId, long prevVersion, String nconfigId, long nextVersion) {
		if(!run)
			throw new IllegalStateException("Not running.");

		// A resolution for another configuration id is logged and dropped; the service only
		// follows the id it was created with.
		if(!this.configId.equals(nconfigId)) {
			L.error(String.format("Configuration id changed, ignored until restart (old id: %s, new id: %s.",this.configId,nconfigId));
			return;
		}
		// Within one configuration id the resolution must move forward. Example: prevVersion 4
		// with nextVersion 4 is rejected.
		if(configId.equals(nconfigId) && nextVersion <= prevVersion)
			throw new IllegalArgumentException("nextVersion <= currentVersion");

		ConfigurationInfo ci=configs.get(uniqueId);
		if(ci==null)
			throw new IllegalArgumentException("Not registered: "+uniqueId);

		// Restores or creates the current content and meta files before the meta file is read.
		ci.handler.ensureCurrentFiles(this.configId);

		File mf=ci.getMetaFile();
		Properties mp=loadProperties(mf);
		long currentVersion=getVersion(mf,mp);
		String currentConfigId=getConfigId(mf,mp);
		
		// The caller's configId and prevVersion describe the version it saw in the SyncAvailable
		// event; if the meta file has since moved past it or changed id,
		// ConfigurationVersionChanged is thrown and no marker is written. Example: meta at 5 with
		// prevVersion 4 throws.
		if(!currentConfigId.equals(configId) || currentVersion > prevVersion)
			throw new ConfigurationVersionChanged(uniqueId,currentConfigId,currentVersion,configId,prevVersion);

		// Each case saves its marker to the meta file before acting, so Apply's marker remains
		// after the apply and Postpone's is picked up by scanConfiguration at the next
		// registration.
		switch(r) {
		case Apply:
			mp.setProperty(PROP_VERSION_APPLY,String.valueOf(nextVersion));
			mp.setProperty(PROP_CONFIG_ID_APPLY,nconfigId);
			save(mf,mp);
			L.info(String.format("Configuration %s: version [%s,%d] marked for apply now",ci.d.getUniqueId(),nconfigId,nextVersion));
			// applyConfiguration reloads the meta file just saved, so the apply markers stay
			// alongside the new version.
			applyConfiguration(ci,configId,currentVersion,nconfigId,nextVersion);
			break;
		case Postpone:
			mp.setProperty(PROP_VERSION_APPLY,String.valueOf(nextVersion));
			mp.setProperty(PROP_CONFIG_ID_APPLY,nconfigId);
			save(mf,mp);
			L.info(String.format("Configuration %s: version [%s,%d] marked for apply at restart",ci.d.getUniqueId(),nconfigId,nextVersion));
			break;
		case Ignore:
			mp.setProperty(PROP_VERSION_IGNORE,String.valueOf(nextVersion));
			mp.setProperty(PROP_CONFIG_ID_IGNORE,nconfigId);
			save(mf,mp);
			L.info(String.format("Configuration %s: version [%s.%d] marked for ignore",ci.d.getUniqueId(),nconfigId,nextVersion));
			break;
		default:
			throw new IllegalArgumentException("Resolution not implemented: "+r);
		}
	}

	@Override
	public synchronized String getDefaultLocation() {
		return defaultLocation;
	}

	public synchronized void newVersionAvailable(String uniqueId,byte[] data,String configId,long nversion) {
		newVersionAvailable(uniqueId,data,null,configId,nversion);
	}

	public synchronized void newVersionAvailable(String uniqueId,byte[] data, List<byte[]> attachments, String configId,long nversion) {
		if(!run)
			throw new IllegalStateException("Not running.");

		// Data for another configuration id is logged and dropped without touching disk.
		if(!this.configId.equals(configId)) {
			L.error(String.format("Configuration id changed, ignored until restart (old id: %s, new id: %s.",this.configId,configId));
			return;
		}

		ConfigurationInfo ci=configs.get(uniqueId);
		if(ci==null)
			throw new IllegalArgumentException("Not registered: "+uniqueId);

		ci.handler.ensureCurrentFiles(this.configId);

		File mf=ci.getMetaFile();
		Properties mp=loadProperties(mf);
		long version=getVersion(mf,mp);
		String currentConfigId = getConfigId(mf, mp);

		// A different id on disk counts as a change whatever the versions are; under the same id
		// only a strictly higher version counts. Example: current 3 with delivered 3 or 2 is only
		// logged at debug level.
		boolean changed=false;
		if(!currentConfigId.equals(configId)) {
			changed=true;
			L.info(String.format("%s configuration id changed: %s => %s.",uniqueId,currentConfigId,configId));
		} else {
			if(nversion > version) {
				changed=true;
				L.info(String.format("%s version changed: %s => %s.",uniqueId,version,nversion));
			} else {
				L.debug(String.format("Configuration %s: new version %d less or equal to current %d.",uniqueId,nversion,version));
			}
		}

		if(changed) {
			// The versioned meta marker exists only once a version was fully stored, so its
			// presence means this delivery is a repeat.
			File nfm=ci.getMetaFile(this.configId,nversion);
			if(!nfm.exists()) {
				// nversion is the floor here: a stored marker above it means a later version
				// already arrived, and this older one is not stored.
				Object[] arr=findNewVersion(ci.getStorageDir(this.configId),mf.getName(),nversion);
				if(arr!=null) {
					Long newerversion=(Long)arr[1];
					L.info(String.format("Configuration %s: newer version on the way to be saved [%s,%d]",ci.d.getUniqueId(),this.configId,newerversion));
				} else if(ci.handler.newVersionAvailable(data, attachments, this.configId, nversion)) {
						touchMeta(nfm,configId,nversion);
						scanConfiguration(ci);
				}
			} else {
				L.info(String.format("Configuration %s: version %d already on disk.",uniqueId,nversion));
			}
		}
	}

	/**
	 * Looks for a newer stored version and ignores, applies or announces it.
	 */
	private void scanConfiguration(ConfigurationInfo ci) {
		File mf=ci.getMetaFile();

		File nf=null;
		long nversion=VERSION_INIT;

		Properties mp=loadProperties(mf);
		String currentConfigId=getConfigId(mf,mp);
		long version=getVersion(mf,mp);

		Object[] arr;
		// Versions are found by their meta markers, written only once a version is completely
		// stored. With a matching configuration id, only versions above the recorded one count;
		// after an id change, any stored version under the current id counts as new.
		if(currentConfigId.equals(configId)) {
			arr=findNewVersion(ci.getStorageDir(configId),mf.getName(),version);
		} else {
			arr=findNewVersion(ci.getStorageDir(configId),mf.getName(),VERSION_INIT);
		}
		if(arr!=null) {
			nf=(File)arr[0];
			nversion=(Long)arr[1];
			L.info(String.format("Configuration %s: new version update available [%s,%d]",ci.d.getUniqueId(),configId,nversion));
		}

		if(nf!=null) {
			// Ignore markers suppress only the exact version they name; a newer version delivered
			// later goes on to the apply check. Example: ignored 6 with newest stored 7 is not
			// skipped.
			Long ignoredVersion=getLong(mf,mp,PROP_VERSION_IGNORE);
			String ignoredConfigId=mp.getProperty(PROP_CONFIG_ID_IGNORE);

			if(ignoredVersion!=null && ignoredConfigId!=null && ignoredConfigId.equals(configId) && ignoredVersion==nversion) {
				String msg=String.format("Configuration %s: version [%s,%d] ignored.",ci.d.getUniqueId(),ignoredConfigId,nversion);
				LogUtil.log(IStatus.INFO,Messages.getString(ConfigurationSynchroServiceImpl.class,"log.info.config.version",new String[]{ci.d.getUniqueId(),ignoredConfigId,String.valueOf(nversion)}));
				L.info(msg);
			} else {
				Long applyVersion=getLong(mf,mp,PROP_VERSION_APPLY);
				String applyConfigId=mp.getProperty(PROP_CONFIG_ID_APPLY);
				if(applyConfigId!=null && applyVersion !=null && applyConfigId.equals(configId) && applyVersion==nversion) {
					applyConfiguration(ci,configId,version,configId,nversion);
				} else {
					// The handler returns null when the stored content can't be read, and then
					// nothing is dispatched and the version stays pending.
					ConfigurationEvent e=ci.handler.newVersionSaved(currentConfigId,version,configId,nversion);
					if(e!=null)
						ed.addNotification(e);
				}
			}
		}

		L.info("Deleting old versions... not yet implemented.");
	}

	private void applyConfiguration(ConfigurationInfo ci,String configId,long version,String nconfigId,long nversion) {
		File mf=ci.getMetaFile();

		Properties mp=loadProperties(mf);

		String msg;

		// A negative version means nothing has been applied yet, so a single-version message is
		// logged instead of a transition.
		if(version >= 0) {
			msg=String.format("Configuration %s: applying version transition: [%s,%d]=>[%s,%d].",ci.d.getUniqueId(),configId,version,nconfigId,nversion);
			LogUtil.log(IStatus.INFO,Messages.getString(ConfigurationSynchroServiceImpl.class,"log.info.applying.version.transition",new String[]{ci.d.getUniqueId(),configId,String.valueOf(version),nconfigId,String.valueOf(nversion)}));
		}
		else {
			msg=String.format("Configuration %s: applying version [%s,%d].",ci.d.getUniqueId(),nconfigId,nversion);
			LogUtil.log(IStatus.INFO,Messages.getString(ConfigurationSynchroServiceImpl.class,"log.info.applying.version",new String[]{ci.d.getUniqueId(),nconfigId,String.valueOf(nversion)}));
		}
		L.info(msg);
		// The handler puts the stored version over the current content and returns null on
		// failure; the meta file then keeps the old version, so the stored one stays pending.
		ConfigurationEvent e=ci.handler.applyNewVersion(this.configId,version,this.configId,nversion);
		if(e==null) {
			LogUtil.log(IStatus.INFO,Messages.getString(ConfigurationSynchroServiceImpl.class,"log.info.version.transition",new String[]{ci.d.getUniqueId(),configId,String.valueOf(version),nconfigId,String.valueOf(nversion)}));
		} else {
			// The meta file is updated only after the content is in place, and the event is
			// dispatched only if that update was saved, so listeners never hear of a version the
			// meta file doesn't record.
			mp.setProperty(PROP_VERSION,String.valueOf(nversion));
			mp.setProperty(PROP_VERSION_CONFIG_ID,nconfigId);
			if(save(mf,mp)) {
				if(version >= 0) {
					msg=String.format("Configuration %s: version transition: [%s,%d]=>[%s,%d] completed.",ci.d.getUniqueId(),configId,version,nconfigId,nversion);
					LogUtil.log(IStatus.INFO,Messages.getString(ConfigurationSynchroServiceImpl.class,"log.info.version.transition.completed",new String[]{ci.d.getUniqueId(),configId,String.valueOf(version),nconfigId,String.valueOf(nversion)}));
				} else {
					msg=String.format("Configuration %s: version [%s,%d] applied.",ci.d.getUniqueId(),nconfigId,nversion);
					LogUtil.log(IStatus.INFO,Messages.getString(ConfigurationSynchroServiceImpl.class,"log.info.version.applied",new String[]{ci.d.getUniqueId(),nconfigId,String.valueOf(nversion)}));
				}
				L.info(msg);

				ed.addNotification(e);
			}
			else {
				LogUtil.log(IStatus.INFO,Messages.getString(ConfigurationSynchroServiceImpl.class,"log.info.version.not.saved",new String[]{ci.d.getUniqueId(),nconfigId,String.valueOf(nversion)}));
			}
		}
	}

	/**
	 * Scans dir for names made of fname, one separator character and a number, keeping the largest
	 * number above the given version. The filter always returns false: listFiles only visits the
	 * names, and results go into atomic holders because the anonymous class can't assign locals.
	 * Example: fname app.meta, version 2, names app.meta.3, app.meta.7 and app.meta.x give {file
	 * app.meta.7, 7}; with version 7 the result is null.
	 */
	Object[] findNewVersion(final File dir,final String fname,long version) {
		final AtomicLong nversion=new AtomicLong(version);
		final AtomicReference<String> nname=new AtomicReference<String>();
		dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir,String name) {
				int i=name.indexOf(fname);
				// Requires at least one character after the separator, so the unsuffixed name
				// itself is skipped.
				if(i==0 && name.length()> (fname.length()+1)) {
					String suffix=name.substring(fname.length()+1);
					Long cversion=null;
					try {
						cversion=Long.parseLong(suffix);
					} catch(Exception x) {}
					if(cversion!=null && cversion>nversion.get()) {
						nversion.set(cversion);
						nname.set(name);
					}
				}
				return false;
			}});
		// Returns a two-element array {File, Long}, or null when nothing newer exists, including
		// when dir can't be listed.
		if(nversion.get() > version)
			return new Object[]{new File(dir.getAbsolutePath(),nname.get()),nversion.get()};
		else
			return null;
	}

	/**
	 * Reads f as UTF-8; returns null after logging on any failure, including a missing file.
	 */
	static Properties loadProperties(File f) {
		Properties p=new Properties();
		try {
			InputStreamReader fr=new InputStreamReader(new FileInputStream(f),"UTF8");
			try {
				p.load(fr);
			} finally {
				fr.close();
			}
		} catch(Exception e) {
			p=null;
			L.error("Can't read "+f);
		}

		return p;
	}

	static String loadJson(File f) {
		String json=null;
		boolean success=true;
		try {
			InputStreamReader fr=new InputStreamReader(new FileInputStream(f),"UTF8");
			CharBuffer cb;
			try {
				// The file length in bytes bounds the number of UTF-8 characters, so the buffer
				// holds the whole text. Example: 10 bytes holding 8 characters fill 8 slots and
				// flip limits the string to 8.
				cb=CharBuffer.allocate((int)f.length());
				while(cb.hasRemaining() && fr.read(cb)!=-1) {
					// Read until the buffer is full or the file ends.
				}
			} finally {
				fr.close();
			}
			cb.flip();
			json=cb.toString();
		} catch(Exception e) {
			success=false;
			L.error("Can't read file: "+f);
		}	

		// Content that reads but fails validation is treated like a read failure, and null is
		// returned.
		if(success && !JsonValidator.validate(json)) {
			success=false;
			L.error("Invalid JSON: "+json);
		}

		if(!success)
			LogUtil.log(IStatus.ERROR,Messages.getString(ConfigurationSynchroServiceImpl.class,"log.error.read.json",new String[]{""+f}));

		return success ? json : null;
	}

	/**
	 * Writes through VersionableFile, the same wrapper whose backup ensureCurrentFiles and
	 * recoverContentFile restore when a file is missing; returns false after logging on any
	 * failure.
	 */
	static boolean save(File f,Properties p) {
		VersionableFile vf=new VersionableFile(f.getAbsolutePath());
		boolean success=true;
		try {
			OutputStreamWriter w=new OutputStreamWriter(vf.createOutputStream(),"UTF8");
			try {
				p.store(w,null);
			} finally {
				w.close();
			}
		} catch(Exception x) {
			success=false;
			L.error("Can't write file: "+f,x);
		}
		if(!success)
			LogUtil.log(IStatus.ERROR,Messages.getString(ConfigurationSynchroServiceImpl.class,"log.error.write.file",new String[]{""+f}));
		return success;
	}

	/**
	 * Same as the Properties variant but writes the string itself as UTF-8 text.
	 */
	static boolean save(File f,String s) {
		VersionableFile vf=new VersionableFile(f.getAbsolutePath());
		boolean success=true;
		try {
			OutputStreamWriter w=new OutputStreamWriter(vf.createOutputStream(),"UTF8");
			try {
				w.write(s);
			} finally {
				w.close();
			}
		} catch(Exception x) {
			success=false;
			L.error("Can't write file: "+f,x);
		}
		if(!success)
			LogUtil.log(IStatus.ERROR,Messages.getString(ConfigurationSynchroServiceImpl.class,"log.error.write.file",new String[]{""+f}));
		return success;
	}

	// True if f resolves to dir itself or a location below it.
	static boolean isInside(File dir,File f) {
		try {
			String root=dir.getCanonicalPath();
			String path=f.getCanonicalPath();
			// The separator is appended so a sibling sharing the prefix doesn't match. Example:
			// root /m/a with path /m/ab fails, /m/a/x passes.
			return path.equals(root) || path.startsWith(root+File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@SuppressWarnings("resource")
	static boolean saveZip(File d,byte[] data) {
		boolean success=true;
		ZipInputStream zs=new ZipInputStream(new ByteArrayInputStream(data));
		try {
			ZipEntry ze=null;
			try {
				// A failure on the first entry skips the loop, leaving success false.
				ze = zs.getNextEntry();	
			} catch (IOException e) {
				success=false;
				L.error("Can't read zip data.",e);
			}

			while(success && ze != null) {
				if(ze.isDirectory()) {
					File df = new File(d,ze.getName());
					try {
						df=df.getCanonicalFile();
					} catch (IOException e1) {
						L.error("Extract zip: can't get canonical path: "+df,e1);
						success=false;
						break;
					}
					if(!isInside(d,df)) {
						L.error("Extract zip: entry outside target directory: "+ze.getName());
						success=false;
						break;
					}
					if(!df.exists()) {
						if(!df.mkdirs()) {
							L.error("Extract zip: can't create "+df);
							success=false;
							break;
						}
					}
				} else {
					// isInside canonicalizes the path itself, so names climbing out with .. are
					// caught here as well.
					File ef=new File(d,ze.getName());
					if(!isInside(d,ef)) {
						L.error("Extract zip: entry outside target directory: "+ze.getName());
						success=false;
						break;
					}
					File pef=ef.getParentFile();
					if(!pef.exists()) {
						if(!pef.mkdirs()) {
							L.error("Extract zip: can't create "+ef.getParentFile());
							success=false;
							break;
						}
					}

					try {
						BufferedOutputStream bos=null;
						try {
							// Copies the current entry in 4 KB chunks; zs.read returns -1 at the
							// end of this entry, not of the archive.
							byte bytes[] = new byte[4096];
							int read = 0;
							bos = new BufferedOutputStream(new FileOutputStream(ef));
							while((read = zs.read(bytes)) != -1) {
								bos.write(bytes,0,read);
							}
						} finally {
							if(bos!=null) {
								bos.close();
							}
						}
					} catch (IOException e) {
						L.error("Extract zip: can't write "+ef,e);
						success=false;
						break;
					}
				}					
				try {
					ze = zs.getNextEntry();
				} catch (IOException e) {
					// A failure moving to the next entry escapes as RuntimeException and becomes a
					// false result in the outer catch.
					throw new RuntimeException("Can't read zip.",e);
				}
			}
		} catch(Exception x) {
			L.error("Unexpected error.",x);
			success=false;
		} finally {
			// The stream is closed in every case; a close failure is only logged and doesn't
			// change the result.
			try {zs.close();} catch (IOException x) {
				L.error("Unexpected error.",x);
			}
		}
		if(!success)
			LogUtil.log(IStatus.ERROR,Messages.getString(ConfigurationSynchroServiceImpl.class,"log.error.zip.data"));
		return success;
	}

	/**
	 * A missing or malformed version yields VERSION_INIT, so such a meta file is treated as having
	 * nothing applied.
	 */
	static long getVersion(File f,Properties p) {
		Long v=getLong(f, p, PROP_VERSION);
		if(v==null) {
			L.error(String.format("File %s: version not found, reseting to %d",f.getAbsolutePath(),VERSION_INIT));
			return VERSION_INIT;
		}
		return v;
	}

	/**
	 * Unlike the version, a missing id throws and aborts the calling operation; ensureCurrentFiles
	 * writes the id into any meta file it creates.
	 */
	static String getConfigId(File f,Properties p) {
		String configId = p.getProperty(PROP_VERSION_CONFIG_ID);
		if(configId==null)
			throw new RuntimeException(String.format("%s: can't find property %s",f.getAbsolutePath(),PROP_VERSION_CONFIG_ID));
		return configId;
	}

	/**
	 * Returns null when the key is absent or not a number; callers treat null as no marker.
	 */
	static Long getLong(File f,Properties p,String key) {
		Long v=null;
		String pv=p.getProperty(key);
		if(pv!=null) {
			try {
				v=Long.parseLong(pv);
			} catch (NumberFormatException e) {
				L.error(String.format("Malformed long property %s=%s in file %s",key,pv,f.getAbsolutePath()));
			}
		}
		return v;
	}

	/**
	 * Writes a fresh two-entry meta file directly, replacing any content, without the
	 * VersionableFile backup. Example: version 5 and id c give ez.version=5, a line break, then
	 * ez.config_id=c.
	 */
	static boolean touchMeta(File f,String configId,long version) {
		boolean success=true;
		try {
			OutputStreamWriter fw=new OutputStreamWriter(new FileOutputStream(f),"UTF8");
			try {
				fw.append(String.format("%s=%d%s%s=%s",PROP_VERSION,version,PROP_SEPARATOR,PROP_VERSION_CONFIG_ID,configId));
			} finally {
				fw.close();
			}
		} catch (IOException e) {
			success=false;
			L.error("Can't write to "+f);
		}
		if(!success)
			LogUtil.log(IStatus.ERROR,Messages.getString(ConfigurationSynchroServiceImpl.class,"log.error.write.to",new String[]{""+f}));
		return success;
	}

	@Override
	public void notifyEvent(ConfigurationEvent ev) {
		// Queues an external event on the dispatcher without checking run.
		ed.addNotification(ev);
	}

	@Override
	public long getCurrentVersion(ConfigurationDescription confDesc) {
		// Reads the meta file on its own rather than through loadProperties; an unregistered
		// description, a missing file or a missing version key all give VERSION_INIT.
		ConfigurationInfo ci=this.configs.get(confDesc.getUniqueId());
		if(ci!=null) {
			Properties confMeta=new Properties();
			try {
				File localFile=ci.getMetaFile();
				if(localFile==null) {
					return VERSION_INIT;
				}
				FileInputStream inStream=new FileInputStream(localFile);
				try {
					confMeta.load(inStream);
				} finally {
					inStream.close();
				}
				String versStr=(String) confMeta.get(PROP_VERSION);
				return Long.valueOf(versStr);
			} catch(Exception ex) {
				L.error("cannot load annots meta file",ex);
				return VERSION_INIT;
			}
		} else {
			L.warn("cannot find configurationInfo for {}",confDesc);
			return VERSION_INIT;
		}
	}

	/**
	 * Format-specific part of a configuration. newVersionAvailable stores delivered data as a
	 * versioned file in the storage directory, newVersionSaved builds a SyncAvailable event
	 * comparing current and stored content, and applyNewVersion puts the stored version in place
	 * and returns a SyncApplied event, or null on failure; the service calls them in that order
	 * over a version's life.
	 */
	static abstract class ConfigurationHandler {
		ConfigurationInfo ci;
		ConfigurationSynchroServiceImpl service;

		ConfigurationHandler(ConfigurationInfo ci,ConfigurationSynchroServiceImpl service) {
			this.ci=ci;
			this.service=service;
		}

		public abstract boolean newVersionAvailable(byte[] data,List<byte[]> attachments, String configId,long nversion);
		public abstract ConfigurationEvent newVersionSaved(String configId,long version,String nconfigId,long nversion);
		public abstract ConfigurationEvent applyNewVersion(String configId,long version,String nconfigId,long nversion);

		/**
		 * Restores the current content file from its VersionableFile backup when the file is
		 * missing, as after an interrupted save.
		 */
		protected void recoverContentFile(File f) {
			if(!f.exists()) {
				VersionableFile vf=new VersionableFile(f.getAbsolutePath());
				if(vf.hasBackup()) {
					L.info(String.format("Configuration %s: a failed update detected, recovering file %s.", ci.d.getUniqueId(), f.getAbsoluteFile()));
					vf.recoverBackup();
					L.info(String.format("Configuration %s: file recovered.", ci.d.getUniqueId()));
				}
			}
		}

		/**
		 * Creates the storage directory for the id; throws when it can't be created or a
		 * non-directory stands there.
		 */
		public void ensureStorageDir(String configId) {
			File d=ci.getStorageDir(configId);
			if(!d.exists()) {
				if(!d.mkdirs()) {
					throw new RuntimeException("Can't create directory: "+d);
				}
			} else {
				if(!d.isDirectory()) {
					throw new IllegalArgumentException("Not a directory: "+d);
				}
			}
		}

		/**
		 * Prepares the mirror location, restores the content, then restores the meta file from
		 * backup or, when there is none, creates it with VERSION_INIT and the given id so
		 * getConfigId can read it.
		 */
		public void ensureCurrentFiles(String configId) {
			File f=ci.getFile();
			File mf=ci.getMetaFile();
			File p=f.getParentFile();
			if(p.exists()) {
				if(!p.isDirectory())
					throw new IllegalArgumentException("Not a directory: "+p);
			} else {
				if(!p.mkdirs()) {
					throw new RuntimeException("Can't create directory: "+p);
				}
			}
			// Dispatched virtually, so the directory format ensures a directory here instead.
			this.recoverContentFile(f);

			if(!mf.exists()) {
				VersionableFile vf=new VersionableFile(mf.getAbsolutePath());
				if(vf.hasBackup()) {
					L.info(String.format("Configuration %s: a failed update detected, recovering file %s.", ci.d.getUniqueId(), mf.getAbsolutePath()));
					vf.recoverBackup();
					L.info(String.format("Configuration %s: file recovered.", ci.d.getUniqueId()));
				} else {
					touchMeta(mf,configId,VERSION_INIT);
				}
			}
		}
	}

	/**
	 * Pairs a description with its handler, chosen by format, and computes each path the service
	 * uses. Current files sit directly in the mirror location; versioned files sit in a
	 * subdirectory named by configuration id, with the version appended. Example: location /m, id
	 * app, configuration id c and version 4 give /m/app.prefs, /m/app.meta, /m/c/app.prefs.4 and
	 * /m/c/app.meta.4.
	 */
	static class ConfigurationInfo {
		final ConfigurationDescription d;
		final ConfigurationHandler handler;

		ConfigurationInfo(ConfigurationDescription d,ConfigurationSynchroServiceImpl service) {
			ConfigurationFormat f=d.getFormat();
			this.d=d;
			// Both property formats share one handler; any other format throws here, before
			// registerConfiguration stores the entry.
			if(f==ConfigurationFormat.Properties || f==ConfigurationFormat.EnhancedProperties) {
				handler=new PropertiesHandler(this,service);
			} else if(f==ConfigurationFormat.Json) {
				handler=new JsonHandler(this,service);
			} else if(f==ConfigurationFormat.Directory) {
				handler=new ZipDirectoryHandler(this,service);
			} else
				throw new RuntimeException("Format not supported: "+f);
		}

		public File getMetaFile() {
			return new File(d.getMirrorLocation(),d.getUniqueId()+META_FILE_EXT);
		}

		public File getMetaFile(String configId,long version) {
			// VERSION_INIT or below gives the unsuffixed name inside the storage directory.
			if(version<=VERSION_INIT)
				return new File(new File(d.getMirrorLocation(),configId),d.getUniqueId()+META_FILE_EXT);
			else
				return new File(new File(d.getMirrorLocation(),configId),d.getUniqueId()+META_FILE_EXT+"."+version);
		}

		/**
		 * The .prefs extension is used for every format, including JSON text and the directory
		 * format's directory.
		 */
		public File getFile() {
			return new File(d.getMirrorLocation(),d.getUniqueId()+FILE_EXT);
		}

		public File getFile(String configId,long version) {
			if(version<=VERSION_INIT)
				return new File(new File(d.getMirrorLocation(),configId),d.getUniqueId()+FILE_EXT);
			else
				return new File(new File(d.getMirrorLocation(),configId),d.getUniqueId()+FILE_EXT+"."+version);
		}

		public File getStorageDir(String configId) {
			return new File(d.getMirrorLocation(),configId);
		}
	}

	/**
	 * Stores delivered JSON text unchanged once it validates.
	 */
	static class JsonHandler extends ConfigurationHandler {
		JsonHandler(ConfigurationInfo ci, ConfigurationSynchroServiceImpl service) {
			super(ci,service);
		}

		@Override
		public boolean newVersionAvailable(byte[] data, List<byte[]> attachments, String nconfigId, long nversion) {
			File nf=ci.getFile(nconfigId,nversion);

			boolean success=true;
			String sdata=null;
			try {
				// Null data is replaced by the empty JSON object bytes; the text is validated
				// before saving, so an invalid delivery stores nothing and returns false.
				sdata=new String(data==null ? Constants.JSON_EMPTY_OBJECT_BYTES : data,"UTF8");
			} catch(Exception x) {
				success=false;
				L.error(String.format("Configuration %s:%s: invalid encoding for version %d",nconfigId,ci.d.getUniqueId(),nversion));
			}

			if(success) {
				success=JsonValidator.validate(sdata);
				if(!success)
					L.error(String.format("Configuration %s:%s: invalid JSON for version %d",nconfigId,ci.d.getUniqueId(),nversion));
			}
			if(success) {
				success=save(nf,sdata);
				if(!success)
					L.error(String.format("Configuration %s:%s: can't save version %d",nconfigId,ci.d.getUniqueId(),nversion));
			}
			if(!success)
				LogUtil.log(IStatus.ERROR,Messages.getString(ConfigurationSynchroServiceImpl.class,"log.error.save.version",new String[]{nconfigId,ci.d.getUniqueId(),String.valueOf(nversion)}));
			return success;
		}

		@Override
		public ConfigurationEvent newVersionSaved(String configId, long version, String nconfigId, long nversion) {
			File nf=ci.getFile(nconfigId,nversion);
			File f=ci.getFile();
			ConfigurationEvent e=null;

			// The current content may be missing or invalid, giving null old data; only the new
			// content must load for an event to be built.
			String data=loadJson(f);
			String ndata=loadJson(nf);

			if(ndata!=null) {
				e=new ConfigurationEvent(service,EventType.SyncAvailable,ci.d,configId,
						new JsonConfiguration(ci.d,data,version),
						nconfigId,
						new JsonConfiguration(ci.d,ndata,nversion));	
			}
			return e;
		}

		@Override
		public ConfigurationEvent applyNewVersion(String configId, long version, String nconfigId, long nversion) {
			File nf=ci.getFile(nconfigId,nversion);
			File f=ci.getFile();
			ConfigurationEvent e=null;

			// The stored version is copied, not moved, so its file stays in the storage directory.
			String nd=loadJson(nf);
			if(nd!=null && save(f,nd)){
				e=new ConfigurationEvent(service,EventType.SyncApplied,ci.d,null,null,null,null);
			}

			return e;	
		}
	}

	/**
	 * Delivered data is JSON, flattened into a properties file by PropertiesConverter; events
	 * carry read-only property views with the description's interceptor applied.
	 */
	static class PropertiesHandler extends ConfigurationHandler {
		
		public PropertiesHandler(ConfigurationInfo ci, ConfigurationSynchroServiceImpl service) {
			super(ci,service);
		}

		@Override
		public boolean newVersionAvailable(byte[] data, List<byte[]> attachments, String nconfigId, long nversion) {
			Properties p=new Properties();
			boolean success=true;
			L.debug(String.format("Configuration %s:%s will be converted to properties",nconfigId,ci.d.getUniqueId()));
			
			File nf=ci.getFile(nconfigId,nversion);

			JsonReader jr=null;
			try {
				// Null data is replaced by the empty JSON object bytes, giving an empty properties
				// file.
				jr = Json.createReader(new StringReader(new String(data==null ? Constants.JSON_EMPTY_OBJECT_BYTES : data,"UTF8"))); 
			} catch (Exception ex) {
				L.error("Can't read JSON.",ex);
				success=false;
			}
			
			if(success) {
				try {
					PropertiesConverter.writeToProperties(jr.read(),p);
				} catch (Exception ex) {
					L.error("Can't convert JSON to properties.",ex);
					success=false;
				}
			}
			
			if(success) {
				success=save(nf,p);
				if(!success)
					L.error("Can't write properties: "+nf);
			}

			if(!success)
				LogUtil.log(IStatus.ERROR,Messages.getString(ConfigurationSynchroServiceImpl.class,"log.error.save.version",new String[]{nconfigId,ci.d.getUniqueId(),String.valueOf(nversion)}));
			return success;
		}

		@Override
		public ConfigurationEvent newVersionSaved(String configId, long version, String nconfigId, long nversion) {
			File f=ci.getFile();
			File nf=ci.getFile(nconfigId,nversion);
			ConfigurationEvent e=null;
			
			Properties p=loadProperties(f);
			Properties np=loadProperties(nf);
			if(np!=null) {
				// The interceptor is applied to both sides, new first; an unreadable current file
				// becomes empty properties rather than blocking the event.
				PropertiesInterceptor intercept = ci.d.getConfigurationInterceptor();
				if(intercept!=null)
					intercept.fillProperties(np);
				
				if(p==null) {
					p=new Properties();
				} else {
					if(intercept!=null) {
						intercept.fillProperties(p);
					}
				}

				e=new ConfigurationEvent(service,EventType.SyncAvailable,ci.d,
						configId,
						new VersionablePropertiesReadonly(ci.d,p,version),nconfigId,
						new VersionablePropertiesReadonly(ci.d,np,nversion));
			}
			
			return e;
		}

		@Override
		public ConfigurationEvent applyNewVersion(String configId, long version, String nconfigId, long nversion) {
			File nfp=ci.getFile(nconfigId,nversion);
			File f=ci.getFile();
			ConfigurationEvent e=null;

			Properties np=loadProperties(nfp);
			if(np!=null) {
				PropertiesInterceptor intercept = ci.d.getConfigurationInterceptor();	
				if(intercept!=null) {
					intercept.fillProperties(np);
				}

				Properties op;
				// The old snapshot is taken before save overwrites f, since afterwards the file
				// holds the new values; with no version applied yet the old side is empty.
				if(version==VERSION_INIT) {
					op=new Properties();
				} else 	{
					Properties p=loadProperties(f);
					if(p!=null) {
						op=(Properties)p.clone();
						if(intercept!=null) {
							intercept.fillProperties(op);
						}
					} else {
						op=new Properties();
					}				
				}

				// The event is built only when the current file was written, so null tells
				// applyConfiguration to leave the meta file unchanged.
				if(save(f,np)) {
					// As in newVersionSaved, the old properties come before the new ones.
					e=new ConfigurationEvent(service,EventType.SyncApplied,ci.d,configId,
							new VersionablePropertiesReadonly(ci.d,op,version),
							nconfigId,
							new VersionablePropertiesReadonly(ci.d,np,nversion));
				}
			}
			return e;

		}
	}

	/**
	 * The content is a directory: the versioned path is a directory holding the delivered JSON as
	 * {uniqueId}.json plus the first attachment unpacked as a zip, and applying renames it over
	 * the current one.
	 */
	static class ZipDirectoryHandler extends ConfigurationHandler {
		ZipDirectoryHandler(ConfigurationInfo ci, ConfigurationSynchroServiceImpl service) {
			super(ci,service);
		}

		@Override
		public boolean newVersionAvailable(byte[] data,List<byte[]> attachments, String nconfigId, long nversion) {
			File nd=ci.getFile(nconfigId,nversion);

			boolean success=true;

			if(nd.exists()) {
				// A directory left by an earlier failed delivery is removed with its content.
				if(!FileUtils.deleteQuietly(nd)) {
					success=false;
					L.error("Can't delete directory: "+nd);
				}
			}

			if(success) {
				if(!nd.mkdirs()) {
					success=false;
					L.error("Can't create directory: "+nd);
				}
			}

			File nf=new File(nd,ci.d.getUniqueId()+".json");
			// Saved only if the directory was prepared, so a failed delete or mkdirs is reported.
			if(success) {
				try {
					success=save(nf,new String(data==null ? Constants.JSON_EMPTY_OBJECT_BYTES : data,"UTF8"));
				} catch (IOException ex) {
					success=false;
					L.error("Can't save file.", ex);
				}
			}

			// Extract attachments
			if(success && attachments!=null) {
				// Only the first attachment is extracted; extra ones are reported and dropped, and
				// an empty list leaves success unchanged.
				if(attachments.size()>1)
					L.error("Can't handle multiple attachment, only first will be unpackaged.");
				if(attachments.size()>0)
					success=saveZip(nd,attachments.iterator().next());
				if(!success)
					L.error("Can't save file "+nd);
			}

			if(!success)
				LogUtil.log(IStatus.ERROR,Messages.getString(ConfigurationSynchroServiceImpl.class,"log.error.save.version",new String[]{nconfigId,ci.d.getUniqueId(),String.valueOf(nversion)}));
			return success;
		}

		@Override
		public ConfigurationEvent newVersionSaved(String configId,long version, String nconfigId, long nversion) {
			// Always returns an event: only paths are passed and nothing is read, so a missing
			// directory isn't detected here.
			File nf=ci.getFile(nconfigId,nversion);
			File f=ci.getFile();	
			return new ConfigurationEvent(service,
					EventType.SyncAvailable,ci.d,
					configId,
					new DirectoryConfiguration(ci.d,f.getAbsolutePath(),version),
					nconfigId,
					new DirectoryConfiguration(ci.d,nf.getAbsolutePath(),nversion));
		}

		@Override
		public ConfigurationEvent applyNewVersion(String configId, long version, String nconfigId, long nversion) {
			File nf=ci.getFile(nconfigId,nversion);
			File f=ci.getFile();
			boolean success=true;
			ConfigurationEvent e=null;

			// The current directory is removed first so the renamed version can take its path; if
			// removal fails nothing is renamed.
			if(f.exists()) {
				try {
					FileUtils.deleteDirectory(f);
				} catch (IOException ex) {
					success=false;
					L.error("Can't delete "+f,ex);
					LogUtil.log(IStatus.ERROR,Messages.getString(ConfigurationSynchroServiceImpl.class,"log.error.delete",new String[]{f+""}));
				}
			}

			if(success) {
				// Renaming moves the stored version, so after a successful apply the versioned
				// directory no longer exists while its meta marker remains.
				if(!nf.renameTo(f)) {
					success=false;
					String msg=String.format("Can't rename %s to %s.", nf.getAbsolutePath(), f.getName());
					L.error(msg);
					LogUtil.log(IStatus.ERROR,Messages.getString(ConfigurationSynchroServiceImpl.class,"log.error.rename",new String[]{nf.getAbsolutePath(), f.getName()}));
				}
			}
			if(success) {
				// The old side is null because the previous directory has already been deleted.
				e=new ConfigurationEvent(service,EventType.SyncApplied,ci.d,configId,
						null,
						nconfigId,
						new DirectoryConfiguration(ci.d,f.getAbsolutePath(),nversion));
			}
			return e;
		}
		
		@Override
		protected void recoverContentFile(File f) {
			// Replaces the backup recovery: the current path must be a directory, so a plain file
			// there is deleted and a missing directory is created; if the delete fails nothing is
			// created.
			boolean stillExists=false;
			if(f.exists()) {
				if(!f.isDirectory()) {
					// Delete the plain file standing where the directory belongs
					L.warn("Not a directory: "+" + "+f.getAbsolutePath());
					if(!f.delete()) {
						L.error("Can't delete "+f.getAbsolutePath());
						stillExists=true;
					} else {
						L.debug("Directory was deleted: "+" + "+f.getAbsolutePath());
					}
				} else {
					stillExists=true;
				}
			}
			if(!stillExists) {
				if(!f.mkdirs()) {
					L.error("Can't mkdirs "+f.getAbsolutePath());
				}
			}
		}
	}
}
