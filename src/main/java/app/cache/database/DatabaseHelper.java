/*
 * Opens the app's SQLite database as one shared helper and brings its schema to DATABASE_VERSION.
 * A fresh install gets the downloaded-tracks table directly from onCreate. An upgrade walks one
 * version at a time through applyUpgrade, using the upgradeSteps table. Each step, in its own
 * transaction, runs the combined recreate script, a numbered SQL asset, or a reflectively loaded
 * upgrade class. Every failure along the way is turned into an SQLiteException whose message names
 * the versions or the asset involved.
 */
package app.cache.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import app.cache.database.tables.DownloadedTracksTable;
import app.util.media.MediaHelper;
import app.log.AppLogger;
import app.util.text.TextUtil;

import de.o2.android.app.music.R;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * The main database handler.
 * It mainly executes database tasks.
 *
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Indexed by target version, so upgradeSteps[n] describes the move to version n and carries n
     * itself. Index 0 stays null because no upgrade ends at version 0. When DATABASE_VERSION is
     * raised, a step must be appended here, or applyUpgrade will index past the end.
     */
    private UpgradeStep[] upgradeSteps = new UpgradeStep[] { null,
        new UpgradeStep( 1, UpgradeType.RECREATE_V001_V007 ),
        new UpgradeStep( 2, UpgradeType.RECREATE_V001_V007 ),
        new UpgradeStep( 3, UpgradeType.RECREATE_V001_V007 ),
        new UpgradeStep( 4, UpgradeType.RECREATE_V001_V007 ),
        new UpgradeStep( 5, UpgradeType.RECREATE_V001_V007 ),
        new UpgradeStep( 6, UpgradeType.RECREATE_V001_V007 ),
        new UpgradeStep( 7, UpgradeType.RECREATE_V001_V007 ),
        new UpgradeStep( 8, UpgradeType.SQL_SCRIPT),
        new UpgradeStep( 9, UpgradeType.CODE),
        new UpgradeStep( 10, UpgradeType.SQL_SCRIPT),
        new UpgradeStep( 11, UpgradeType.SQL_SCRIPT),
        new UpgradeStep( 12, UpgradeType.SQL_SCRIPT),
        new UpgradeStep( 13, UpgradeType.SQL_SCRIPT),
        new UpgradeStep( 14, UpgradeType.SQL_SCRIPT),
        new UpgradeStep( 15, UpgradeType.SQL_SCRIPT),
        new UpgradeStep( 16, UpgradeType.SQL_SCRIPT) };

    private static final int DATABASE_VERSION = 16;
    /**
     * Shared singleton created lazily by getInstance.
     */
    private static DatabaseHelper instance = null;
    /**
     * Static because the constructor must pass it to super() before any instance field exists;
     * getInstance sets it first.
     */
    private static String databaseName;
    private Context context;


    /**
     * Creates a new {@link DatabaseHelper}.
     *
     * @param context       The context
     */
    private DatabaseHelper(final Context context) {
        super( context, databaseName, null, DATABASE_VERSION );
        this.context = context;
    }


    /**
     * Gets the instance of the {@link DatabaseHelper}.
     *
     * @param context       The {@link Context}.
     * @return              The {@link DatabaseHelper} instance.
     */
    public static DatabaseHelper getInstance(final Context context) {
        if ( null == instance ) {
            // Read before construction so that the super() call in the constructor sees the name
            // and not null.
            databaseName = context.getResources().getString( R.string.database_databaseHelper_databaseName );

            // The application context outlives any activity, so the singleton does not hold on to
            // a short-lived context.
            instance = new DatabaseHelper( context.getApplicationContext() );
        }
        return instance;
    }


    /**
     * Runs a simple SQL migration by given db version
     *
     * @param db		{@link SQLiteDatabase}
     * @param step      {@link UpgradeStep} step
     */
    private void runSqlMigration(SQLiteDatabase db, UpgradeStep step) {
        final String migration = migrationScriptName( step.getVersion() );
        executeSqlFile( context, db, migration );
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.execSQL(DownloadedTracksTable.createTableSql());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Versions below 7 all collapse into one jump to 7, and every later version is applied one at
     * a time. For example, oldVersion 3 and newVersion 16 run the recreate step (3→7), then steps
     * 8 through 16.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if ( oldVersion >= newVersion )
            return;

        if ( oldVersion < 7 )
            applyUpgrade( db, oldVersion, 7 );
        for ( int v = Math.max( 7, oldVersion ) ; v < newVersion ; v++ ) {
            applyUpgrade( db, v, v + 1 );
        }
    }


    /**
     * Applies the migration from version "old" to "new".
     *
     * @param db        {@link SQLiteDatabase}
     * @param oldv      {@link int} The old version
     * @param nextv     {@link int} The new version
     */
    private void applyUpgrade(final SQLiteDatabase db, final int oldv, final int nextv) {
        AppLogger.debugFormatted(R.string.databaseHelper_upgrading, oldv, nextv);

        // The step is chosen by the target version. For oldVersion below 7, nextv is 7, which
        // selects a RECREATE_V001_V007 entry.
        final UpgradeStep step = upgradeSteps[nextv];
        // Each step commits separately. If a later step fails, only that step is rolled back, and
        // the steps before it stay applied.
        db.beginTransaction();
        try {
            switch ( step.getType() ) {
                case CODE:
                    runCodeMigration(db, step);
                    break;
                case SQL_SCRIPT:
                	runSqlMigration( db, step );
                    break;
                case RECREATE_V001_V007:
                    executeSqlFile( context, db, "database/mmms/v001_v007_create.sql" );
                    break;
            }
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            // Failures from executeSqlFile and runCodeMigration already arrive as SQLiteException,
            // so this rethrow adds the from and to versions to the message.
            throw new SQLiteException( context.getString( R.string.databaseHelper_upgradeFailed, oldv, nextv ) + " - " + e );
        } finally {
            db.endTransaction();
        }

        AppLogger.debugFormatted(R.string.databaseHelper_upgradeSucceeded, oldv, nextv);
    }


    /**
     * Path to the migration assets.
     */
    private String migrationScriptName(final int targetVersion) {
    	// The version is zero-padded to three digits. For example, 12 gives
    	// "database/mmms/v012_migrate.sql".
    	return String.format( Locale.US, "database/mmms/v%1$03d_migrate.sql", targetVersion );
    }


    /** Runs the sql-script from the specified file. */
    private void executeSqlFile(final Context context, final SQLiteDatabase db, final String path) {
		String migration = null;
		try {
			migration = MediaHelper.readAssetText( context, path );
        } catch ( IOException e ) {
        	throw new SQLiteException( context.getString( R.string.databaseHelper_executingSqlFailed, path, e.getMessage() ) + " - " + e );
		}
    	try {
	        // Every ';' ends a statement, so script text may hold semicolons only as statement
	        // separators. The piece after the last ';' is usually whitespace and is skipped by the
	        // emptiness check.
	        final String[] statements = migration.split(";");
	        for ( String statement : statements ) {
	        	if ( !TextUtil.isEmpty( statement.trim() ) )
	        		db.execSQL( statement );
	        }
		} catch ( SQLException e ) {
        	throw new SQLiteException( context.getString( R.string.databaseHelper_executingSqlFailed, path, e.getMessage() ) + " - " + e );
		}
	}


    /**
     * Runs the code migration step for the given version.
     *
     * @param db    {@link SQLiteDatabase}
     * @param step  {@link UpgradeStep} step
     */
    private void runCodeMigration(final SQLiteDatabase db, final UpgradeStep step) {
        
		// Builds a name such as "app.cache.database.V009Upgrade" for version 9. That class needs a
		// public no-argument constructor and a public execute(SQLiteDatabase) method.
		String className = String.format( Locale.US, "%1$s.V%2$03dUpgrade", DatabaseHelper.class.getPackage().getName(), step.getVersion() );
		Class<?> clazz;
		try {
			clazz = Class.forName( className );
			final Object upgrade = clazz.newInstance();
			final Method executeMethod = clazz.getMethod( "execute", SQLiteDatabase.class );
			executeMethod.invoke( upgrade, db );
		} catch ( ClassNotFoundException e ) {
			throw new SQLiteException( context.getString( R.string.databaseHelper_executingCodeFailed_ClassNotFound, className, e.getMessage () ) + " - " + e );
		} catch ( InstantiationException e ) {
			throw new SQLiteException( context.getString( R.string.databaseHelper_executingCodeFailed_CannotInstantiate, className, e.getMessage() ) + " - " + e );
		} catch ( IllegalAccessException e ) {
			throw new SQLiteException( context.getString( R.string.databaseHelper_executingCodeFailed_CannotInstantiate, className, e.getMessage() ) + " - " + e );
		} catch ( NoSuchMethodException e ) {
			throw new SQLiteException( context.getString( R.string.databaseHelper_executingCodeFailed_NoMethod, className, "execute", e.getMessage() ) + " - " + e );
		} catch ( IllegalArgumentException e ) {
			throw new SQLiteException( context.getString( R.string.databaseHelper_executingCodeFailed_CannotCallMethod, className, "execute", e.getMessage() ) + " - " + e );
		} catch ( InvocationTargetException e ) {
			// Any exception thrown inside execute arrives wrapped in InvocationTargetException.
			throw new SQLiteException( context.getString( R.string.databaseHelper_executingCodeFailed_CannotCallMethod, className, "execute", e.getMessage() ) + " - " + e );
		}
    }

    /* enums and inner classes */

    private static class UpgradeStep {
        private int version;
        private UpgradeType type;

        UpgradeStep(final int version, final UpgradeType type) {
            this.version = version;
            this.type = type;
        }

        public UpgradeType getType() {
            return type;
        }

        public int getVersion() {
            return version;
        }
    }

    /**
     * Picks how applyUpgrade reaches a version: the shared recreate asset, that version's numbered
     * migration asset, or the matching upgrade class.
     */
    private enum UpgradeType {
        RECREATE_V001_V007,
        SQL_SCRIPT,
        CODE
    }
}
