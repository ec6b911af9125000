/*
 * Wraps a FinalDb SQLite database named "store.db" that stores ads, apps, categories and system
 * apps, behind a synchronized singleton. init must run before other calls; apart from findAdById,
 * the methods use db without a null check. Lookups by package name also delete duplicate rows
 * beyond the first, and the list readers delete rows whose key field is empty, so reads can change
 * the table. Text values are placed into SQL where clauses with single quotes doubled.
 */
package com.evrirel.store.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.evrirel.store.model.AdInfo;
import com.evrirel.store.model.AppInfo;
import com.evrirel.store.model.Category;
import com.evrirel.store.model.SysApp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.tsz.afinal.FinalDb;

public class DatabaseManager {
	private static DatabaseManager instance;
	
	private Logger logger = Logger.getInstance();

	private DatabaseManager() {
	}

	/**
	 * Creates the single instance on first call; synchronized so concurrent first callers share
	 * one object.
	 */
	public static synchronized DatabaseManager getInstance() {
		if (instance == null) {
			instance = new DatabaseManager();
		}
		return instance;
	}
	
	private FinalDb db = null;
	private Context context;

	// 转义单引号,避免拼接SQL时出错
	private static String escapeSql(String value) {
		// Doubling quotes keeps a value inside its quoted literal, e.g. O'Brien becomes O''Brien;
		// null stays null, and concatenation then writes the text null into the clause, as in
		// pkgname='null'.
		return value == null ? null : value.replace("'", "''");
	}
	
	public AdInfo findAdById(int adId) {
        if(db == null){
            return null;
        }
		List<AdInfo> result = db.findAllByWhere(AdInfo.class, " id=" + adId);
		if (result != null && result.size() > 0) {
			return result.get(0);
		} else {
			return null;
		}
	}
	
	public void deleteAllAds() {
		db.deleteAll(AdInfo.class);
	}

	public void init(Context context) {
		this.context = context;
    	// upgradeListener is a field initializer, so it already exists when init runs even though
    	// it is declared further down.
    	db = FinalDb.create(this.context, "store.db", false, 1, upgradeListener);
	}

	public void saveOrUpdateAd(AdInfo adInfo) {
		// A positive id is taken as an existing row and updated directly; otherwise a row with
		// that same id is looked up, and the record is saved when none is found.
		if (adInfo.getId() > 0) {
			db.update(adInfo);
		} else {
			AdInfo temp = findAdById(adInfo.getId());
			if(temp == null){
				db.save(adInfo);
			}else{
				adInfo.setId(temp.getId());
				db.update(adInfo);
			}
		}
	}	
	
	public void saveOrUpdateApp(AppInfo appInfo) {
		// Without a positive appid the package name is used as the natural key, so saving the same
		// package twice updates one row rather than adding a second.
		if (appInfo.getAppid() > 0) {
			db.update(appInfo);
		} else {
			AppInfo temp = findAppByPkg(appInfo.getPkgname());
			if(temp == null){
				db.save(appInfo);
			}else{
				appInfo.setAppid(temp.getAppid());					
				db.update(appInfo);
			}
		}
	}
	
	 public void saveOrUpdateSysApp(SysApp sysApp) {
	    SysApp temp = findSysAppByPkg(sysApp.getPkgName());
        if(temp == null) {
          db.save(sysApp);
        } else {
          // A stored nonzero desktop value wins over the incoming one, e.g. stored 3 and incoming
          // 0 saves 3.
          if(temp.getDesktop() != 0) { //避免被覆盖
            sysApp.setDesktop(temp.getDesktop());
          }
          sysApp.setId(temp.getId());
          db.update(sysApp);
        }
     }

	public void deleteAppByPkg(String packagename) {
		db.deleteByWhere(AppInfo.class, " pkgname='"+escapeSql(packagename)+"'");
	}
	
	public void deleteCategoryByName(String name) {
		db.deleteByWhere(Category.class, " name='"+escapeSql(name)+"'");
	}
	
	public void deleteSysAppByPkg(String pkgname) {
		db.deleteByWhere(SysApp.class, " pkgName='"+escapeSql(pkgname)+"'");
	}

	public List<AdInfo> getAllAds() {
		List<AdInfo> result = db.findAll(AdInfo.class);
		if (result != null && result.size() > 0) {
			return result;
		} else {
			return new ArrayList<AdInfo>();
		}
	}

	public List<AppInfo> getAllApps() {
		List<AppInfo> result = db.findAll(AppInfo.class);
		if(result != null && result.size()>0){
			// Removing through the iterator keeps the returned list in step with the rows just
			// deleted.
			for (Iterator<AppInfo> it = result.iterator(); it.hasNext(); ) {
				AppInfo app = it.next();
				if(TextUtils.isEmpty(app.getPkgname())){
					db.delete(app);
					it.remove();
				}
			}
			return result;
		}else{
			return new ArrayList<AppInfo>();
		}
		
	}
	
	public List<SysApp> getAllSysApps() {
        List<SysApp> result = db.findAll(SysApp.class);
        if(result != null && result.size()>0){
            for (Iterator<SysApp> it = result.iterator(); it.hasNext(); ) {
                SysApp app = it.next();
                if(TextUtils.isEmpty(app.getPkgName())){
                    db.delete(app);
                    it.remove();
                }
            }
            return result;
        }else{
            return new ArrayList<SysApp>();
        }
        
    }

	public List<Category> getAllCategories() {
		List<Category> result = db.findAll(Category.class);
		if(result != null && result.size()>0){
			for (Iterator<Category> it = result.iterator(); it.hasNext(); ) {
				Category c = it.next();
				if(TextUtils.isEmpty(c.getName())){
					db.delete(c);
					it.remove();
				}
			}
			return result;
		}else{
			return new ArrayList<Category>();
		}
	}

	public Context getContext() {
		return context;
	}

	public AppInfo findAppByPkg(String pkgname) {
		List<AppInfo> result = db.findAllByWhere(AppInfo.class,
				" pkgname='" + escapeSql(pkgname)+"'");
		// Rows after the first are deleted, so a package has at most one row after any lookup;
		// which row survives depends on the order the query returns.
		if (result != null && result.size() > 0) {
			if(result.size()>1){
				for (int i = 1; i < result.size(); i++) {
					db.delete(result.get(i));
				}
			}
			return result.get(0);
		} else {
			return null;
		}
	}
	
	public SysApp findSysAppByPkg(String pkgname) {
        List<SysApp> result = db.findAllByWhere(SysApp.class,
                " pkgName='" + escapeSql(pkgname)+"'");
        if (result != null && result.size() > 0) {
            if(result.size()>1){
                for (int i = 1; i < result.size(); i++) {
                    db.delete(result.get(i));
                }
            }
            return result.get(0);
        } else {
            return null;
        }
    }

	private FinalDb.DbUpdateListener upgradeListener = new FinalDb.DbUpdateListener() {
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	logger.info("oldVersion="+oldVersion+", newVersion="+newVersion);
        	// Databases at version 1 or 2 get a lastTime column added to appinfo; other old
        	// versions are left unchanged.
        	if(oldVersion == 1 || oldVersion == 2){
        		db.execSQL("alter table appinfo add column lastTime");
        	}
        }
    };
	
	public FinalDb getDb() {
		return db;
	}
	
	public String getDefaultName(){
		return "";
	}
    
}
