/*
 * Maps Java objects of type Tabla to SQLite tables by reflection. Each class's simple name is the
 * table name, and its fields, collected up through superclasses, are the columns, with a field
 * named _id as the autoincrement key. createTableAndLoad builds create, insert and update SQL from
 * that field list and fills rows from JSON, read either from raw resources or from a web service
 * response. syncTables drives the remote path, fetching rows newer than the local maximum version
 * for each registered TableSync and loading them, in a transaction when configured. insert,
 * update, queryTable and syncTables use the static database handle directly, so getDatabase must
 * have opened it before they run.
 */
package es.rentador.interihotelmallorca.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import es.rentador.interihotelmallorca.Config;
import es.rentador.interihotelmallorca.WebService;
import es.rentador.interihotelmallorca.AppUtils;
import es.rentador.interihotelmallorca.RawResources;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Appended to the app data directory to reach the file db1; databaseExists and
	 * copyDatabaseFromAssets build the same path from it.
	 */
	private static String databaseDirPath = "/databases/";
	/**
	 * Shared by every helper instance; it is assigned only in getDatabase, and close leaves it
	 * open.
	 */
	public static SQLiteDatabase database;

	private Context context;
	/**
	 * When true the key column is "Id" plus the table name (IdHotel for class Hotel), otherwise
	 * the table name plus "Id" (HotelId); a TableSync with a non-empty idColumn overrides both.
	 */
	public static boolean useIdPrefix = true;

	/**
	 * While true, onCreate creates no tables, so the schema has to come from the copied asset
	 * database or from explicit createTable calls.
	 */
	public static boolean seedDisabled = true;

	
	/**
	 * Read by createTableAndLoad for idColumn overrides, by onCreate for seeding and by syncAll.
	 */
	public static List<TableSync> tableSpecs = new ArrayList<TableSync>();

	/**
	 * One synchronized table: a prototype instance whose class gives table name and columns, a
	 * version column for incremental fetch (empty means delete everything and reload), an endpoint
	 * (empty means look up Config), a sync switch and columns to leave out of the load.
	 */
	public static class TableSync {
		public Tabla table;
		public String versionColumn;
        /**
         * Empty means the key column name comes from the useIdPrefix rule.
         */
        public String idColumn = "";
		public String url;
		public String name;
		public Boolean sync;
		/**
		 * When true, syncTables runs the delete and load inside one transaction, so an exception
		 * during loading leaves the earlier rows in place.
		 */
		public Boolean useTransaction=true;
		/**
		 * Passed to createTableAndLoad as excludeFields; null loads every column.
		 */
		public List<String> excludedColumns;
		
		public TableSync(Tabla table, String versionColumn, String url,
				String name, Boolean sync) {
			this.table = table;
			this.versionColumn = versionColumn;
			this.url = url;
			this.name = name;
			this.sync = sync;
			excludedColumns=null;
		}
		
		
		public TableSync(Tabla table, String versionColumn, String url,
				String name, Boolean sync, String idColumn) {
			this.table = table;
			this.versionColumn = versionColumn;
			this.url = url;
			this.name = name;
			this.sync = sync;
			excludedColumns = null;
            this.idColumn = idColumn;
		}
	}

	/**
	 * Creates an instance through the no-argument constructor and copies each JSON key that
	 * matches a field name, except _id. int, boolean and double fields use typed getters, Date
	 * fields go through AppUtils.parseDate, and every other field gets the string value. Absent
	 * keys leave defaults; a JSON null sets the field to null, and on a primitive field the
	 * resulting IllegalArgumentException is caught, so the field keeps its default. Per-field
	 * errors are printed and the rest still load.
	 */
	public static <T extends Tabla> T fromJson(Class<T> t, JSONObject o) {
		T obj = null;
		List<Field> fields = DatabaseHelper.getFieldList(t);

		try {
			obj = t.newInstance();
		} catch (InstantiationException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		}
		for (Field f : fields) {
			if (!f.getName().equals("_id") && o.has(f.getName())) {
				try {

					if (o.isNull(f.getName())) {
						
						f.set(obj, null);
					} else {
						
						// isAssignableFrom(int.class) matches only a primitive int field, not
						// Integer.
						if (f.getType().isAssignableFrom(int.class)) {
							
							f.set(obj, o.getInt(f.getName()));
							
						} else if (f.getType().isAssignableFrom(Boolean.class)
								|| f.getType().isAssignableFrom(boolean.class)) {
							
							f.set(obj, o.getBoolean(f.getName()));
							
						} else if (f.getType().isAssignableFrom(Date.class)) {
							f.set(obj, new Date(AppUtils.parseDate(o.getString(f.getName()))));
						} else if (f.getType().isAssignableFrom(double.class)) {
							f.set(obj, o.getDouble(f.getName()));
						} else {
							f.set(obj, o.getString(f.getName()));
							
						}	
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return obj;
	}

	/**
	 * Returns the declared fields of the class followed by those of each superclass up to Object.
	 * Fields typed List, or a supertype of List such as Collection or Object, are skipped, along
	 * with serialVersionUID and names starting with $change. This order fixes column order in
	 * createTableAndLoad and bind positions in update, so reordering fields changes the generated
	 * SQL.
	 */
	public static List<Field> getFieldList(Class clase) {
		Field[] fields = clase.getDeclaredFields();
		List<Field> listOfFields = new ArrayList<Field>();

		for (int i = 0; i < fields.length; i++) {
			if (!fields[i].getType().isAssignableFrom(List.class)
					&& fields[i] != null
					&& !fields[i].getName().startsWith("$change")
					&& !fields[i].getName().equals("serialVersionUID")) {
				listOfFields.add(fields[i]);
			}
		}
		if (clase.getSuperclass() != null
				&& !clase.getSuperclass().getSimpleName().equals("Object")) {
			listOfFields.addAll(getFieldList(clase.getSuperclass()));
		}
		return listOfFields;
	}

	/**
	 * Detects the database by trying a read-only open of the db1 file; an SQLiteException means it
	 * is absent, and a successful handle is closed at once.
	 */
	private boolean databaseExists() {
		SQLiteDatabase checkDB = null;

		try {
			String myPath = AppUtils.getDataDir(context)
					+ databaseDirPath + "db1";
			checkDB = SQLiteDatabase.openDatabase(myPath, null,
					SQLiteDatabase.OPEN_READONLY);

		} catch (SQLiteException e) {
			// database does not exist yet
		}

		if (checkDB != null) {

			checkDB.close();

		}

		return checkDB == null ? false : true;
	}

	/**
	 * Streams the db1 asset over the database file in 1024-byte chunks; the target directory must
	 * already exist, which ensureDatabaseCopied arranges by calling getReadableDatabase first.
	 */
	private void copyDatabaseFromAssets() throws IOException {

		InputStream mInput = context.getAssets().open("db1");

		String outFileName = AppUtils.getDataDir(context)
				+ databaseDirPath + "db1";

		OutputStream mOutput = new FileOutputStream(outFileName);

		byte[] mBuffer = new byte[1024];
		int mLength;
		while ((mLength = mInput.read(mBuffer)) > 0) {
			mOutput.write(mBuffer, 0, mLength);
		}

		mOutput.flush();

		mOutput.close();

		mInput.close();

	}

	public DatabaseHelper(Context context) {
		// The name db1 must match the file checked and copied above; since onUpgrade does nothing,
		// raising this version would not change the schema.
		super(context, "db1", null, 1);

		this.context = context;
	}

	/**
	 * Puts every non-_id field into ContentValues keyed by field name: dates as epoch
	 * milliseconds, booleans as Boolean, nulls as NULL and the rest as toString. SQLite assigns
	 * _id. Returns the new rowid cast to int, or -1 when the insert fails.
	 */
	public int insert(Tabla tabla) {
		List<Field> fields = DatabaseHelper.getFieldList(tabla.getClass());
		String tableName = tabla.getClass().getSimpleName();

		ContentValues cv = new ContentValues();
		for (int i = 0; i < fields.size(); i++) {
			if (!fields.get(i).getName().equals("_id")) {
				Field field = fields.get(i);
				try {
					if (field.get(tabla) == null) {
						cv.putNull(field.getName());
					} else {
						if (field.getType().isAssignableFrom(Date.class)) {
							cv.put(field.getName(), ((Date) field.get(tabla))
									.getTime());
						} else if (fields.get(i).getType()
								.isAssignableFrom(Boolean.class)
								|| fields.get(i).getType()
										.isAssignableFrom(boolean.class)) {
							cv.put(field.getName(),
									(Boolean) field.get(tabla));
						} else {

							cv.put(field.getName(), field.get(tabla).toString());
						}
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}

		return (int) database.insert(tableName, null, cv);
    }

	/**
	 * Upserts by one int key field. Its value selects matching rows; if one exists, its _id is
	 * copied onto the object and update runs, otherwise insert does. Example: IdHotel 42 already
	 * stored with _id 7 updates and returns 7. Returns -1 if the field can't be read; only the
	 * first match is used.
	 */
	public int saveByField(Tabla tabla,Field field) {
		int id = 0;

		try {
			id = field.getInt(tabla);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			return -1;
		}
		String q = " where " + field.getName() + "="+ id;
		
		List<? extends Tabla> existentes = queryList(tabla.getClass(), q,"");
		
		if(existentes.size()>0)
		{
			tabla._id=(existentes.get(0)._id);
			id =tabla._id;
			update(tabla);
		}
		else
		{
			id = insert(tabla);	
		}
		return id;
	}

	/**
	 * Joins column 0 of each row, with sep between rows but not after the last: rows a, b, c with
	 * "," give "a,b,c"; no rows give an empty string.
	 */
	public String queryJoined(String query,String sep) {
		getDatabase();
		
		Cursor c = database.rawQuery(query, null);
		String result = "";
		// if c contains rows, move curson to the first row
		if (c.moveToFirst()) {
			while (true) {
				result = result + c.getString(0) + (c.isLast() ? "" : sep);

				if (c.moveToNext()) {

				} else {
					// no more rows
					break;
				}
			}
		}
		c.close();
		return result;
	}
	
	/**
	 * Reads column 0 of each row. The branch follows _class.isAssignableFrom, so Number or Object
	 * also take the Integer branch; any other class must accept a cast from String.
	 */
	public <T> List<T> queryColumn(Class<T> _class, String query, String... args) {
		getDatabase();
		Cursor c = database.rawQuery(query, args);
		List<T> list = new ArrayList<T>();
		// if c contains rows, move curson to the first row
		if (c.moveToFirst()) {
			while (true) {

				if (_class.isAssignableFrom(Integer.class)) {
					list.add(_class.cast(c.getInt(0)));
				} else if (_class.isAssignableFrom(Long.class)) {
					list.add(_class.cast(c.getLong(0)));
				} else {
					list.add(_class.cast(c.getString(0)));
				}

				if (c.moveToNext()) {

				} else {
					// no more rows
					break;
				}
			}
		}
		c.close();
		return list;
	}

	/**
	 * where and orderBy are appended verbatim, so where must carry the where keyword itself, as
	 * saveByField passes it; args bind the ? markers in them.
	 */
	public <T extends Tabla> List<T> queryList(Class<T> _class, String where,
			String orderBy, String... args) {
		return queryTable(null, _class, where, orderBy, args);
	}

	/**
	 * The caller's query must return a column named after every mapped field, because values are
	 * looked up by column name.
	 */
	public <T extends Tabla> List<T> queryRows(String query, Class<T> _class) {
		return queryTable(query, _class, "", "");
	}

	/**
	 * Builds the column list, runs either a generated select on the class's table or the caller's
	 * query with where and orderBy appended, then creates one instance per row. Each field is read
	 * through getColumnIndex by name, so cursor column order does not matter. Conversions mirror
	 * the storage used by insert and update: int, Date from long milliseconds, boolean from 1,
	 * double, otherwise string.
	 */
	public <T extends Tabla> List<T> queryTable(String query, Class<T> _class,
			String where, String orderBy, String... args) {
		String table = _class.getSimpleName();
		String fields = "";
		List<Field> rawFields = DatabaseHelper.getFieldList(_class);
		List<Field> fieldl = new ArrayList<Field>();
		for (int i = 0; i < rawFields.size(); i++) {
			if (!rawFields.get(i).getType().isAssignableFrom(List.class)) {
				fields = fields
						+ rawFields.get(i).getName()
						+ (i == rawFields.size() - 1 ? "" : ",");
				fieldl.add(rawFields.get(i));
			}
		}

		Cursor c;
				
		if(query==null)
		{
			c = database.rawQuery("select " + fields + " from " + table + " "
					+ where + " " + orderBy, args);
		}
		else
		{
			c = database.rawQuery(query + " "
					+ where + " " + orderBy, args);
		}

		List<T> result = new ArrayList<T>();
		T instance = null;
		// if c contains rows, move curson to the first row
		if (c.moveToFirst()) {
			while (true) {
				// create new instance of type T
				try {
					instance = _class.newInstance();
				} catch (InstantiationException e) {
					e.printStackTrace();
					instance = null;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					instance = null;
				}

				for (int i = 0; i < fieldl.size(); i++) {
					try {
						if (fieldl.get(i).getType().isAssignableFrom(int.class)) {
							fieldl.get(i).set(
									instance,
									c.getInt(c.getColumnIndex(fieldl.get(i)
											.getName())));
						} else if (fieldl.get(i).getType()
								.isAssignableFrom(Date.class)) {
							
							fieldl.get(i)
									.set(instance,
											new Date(
													c.getLong(c.getColumnIndex(fieldl
															.get(i).getName()))));
						} else if (fieldl.get(i).getType()
								.isAssignableFrom(Boolean.class)
								|| fieldl.get(i).getType()
										.isAssignableFrom(boolean.class)) {
							// Booleans are stored as 0 or 1; any value other than 1 reads as
							// false.
							fieldl.get(i)
									.set(instance,
											c.getInt(c.getColumnIndex(fieldl
													.get(i).getName())) == 1);
						} else if (fieldl.get(i).getType()
								.isAssignableFrom(double.class)) {
							fieldl.get(i).set(
									instance,
									c.getDouble(c.getColumnIndex(fieldl.get(i)
											.getName())));
						} else {
							fieldl.get(i)
									.set(instance,
											c.getString(c.getColumnIndex(fieldl
													.get(i).getName())));	
													
							if(instance.getClass().getSimpleName().contains("Producto"))
							{

							}
						}
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
				result.add(instance);
				if (c.moveToNext()) {

				} else {
					// no more rows
					break;
				}
			}
		}
		c.close();

		return result;
	}

	/**
	 * Copies the asset database only when no db1 file opens. getReadableDatabase also runs
	 * onCreate, so with seedDisabled false, seeded tables are then overwritten by the copy. A copy
	 * failure becomes an Error.
	 */
	public void ensureDatabaseCopied() throws IOException {

		boolean dbExist = databaseExists();

		if (!dbExist) {
			// By calling this method an empty database will be created into
			// the default system path
			// of your application so we are gonna be able to overwrite that
			// database with our database.

			this.getReadableDatabase();

			try {

				copyDatabaseFromAssets();

			} catch (IOException e) {

				throw new Error("Error copying database");

			}

		}

	}

	/**
	 * Same as createTableAndLoad with no excluded columns.
	 */
	public void createTable(SQLiteDatabase db, Tabla obj,Boolean createTable,Boolean localStart,String contenido,boolean mostrarErrores) throws JSONException
    {
    	createTableAndLoad(db, obj,createTable,localStart,contenido,mostrarErrores,null);
    }


	/**
	 * In one pass over the fields it builds the create statement (every non-List field), insert
	 * and update statements (all but _id and excluded fields), and the parallel lists nombres and
	 * campos, whose index j matches placeholder j+1. It then optionally runs create, printing
	 * errors such as an existing table, collects JSON sources and writes each row through a
	 * compiled statement. A JSONException is rethrown after earlier rows were already written.
	 */
	public void createTableAndLoad(SQLiteDatabase db, Tabla obj,Boolean createTable,Boolean localStart,String contenido,boolean mostrarErrores,List <String> excludeFields) throws JSONException
	{
		String tabla = obj.getClass().getSimpleName();
		Log.i("tabla",tabla);
		String create = "create table " + tabla + " (";
		String insert = "insert into " + tabla + "(";
		String update = "update " + tabla + " set ";
		String qInsert = "";
		List<String> nombres = new ArrayList<String>();
		List<String> campos = new ArrayList<String>();
		// The loop below lets the last registered spec for this table with a non-empty idColumn
		// decide the key column.
		String id = tabla+"Id";
		if(DatabaseHelper.useIdPrefix)
		{		
			id = "Id"+tabla;
		}

        for(TableSync t : DatabaseHelper.tableSpecs) {
            id = t.table.getClass().getSimpleName().equals(tabla) && !t.idColumn.equals("") ? t.idColumn : id;
        }

		List<Field> campoList = DatabaseHelper.getFieldList(obj.getClass());

		for (int i = 0; i < campoList.size(); i++) {

			String _tipo = "";

			if (campoList.get(i).getType().isAssignableFrom(
					List.class)) {
				// las listas no son columnas
			} else {
				// SQL type: int, booleans and Date become integer, double becomes real, the rest
				// text; campos keeps date and boolean apart so binding knows to parse them.
				_tipo = "text";

				if (campoList.get(i).getType().isAssignableFrom(int.class) || campoList.get(i).getType().isAssignableFrom(Boolean.class) || campoList.get(i).getType().isAssignableFrom(boolean.class) || campoList.get(i).getType().isAssignableFrom(Date.class)) {
					_tipo = "integer";
				}

                if (campoList.get(i).getType().isAssignableFrom(double.class)) {
                    _tipo = "real";
                }

				if (!campoList.get(i).getName().equals("_id") && (excludeFields == null || !excludeFields.contains(campoList.get(i).getName())) ) {
					if (campoList.get(i).getType().isAssignableFrom(Date.class)) {
						campos.add("date");
					} else if (campoList.get(i).getType()
							.isAssignableFrom(Boolean.class)
							|| campoList.get(i).getType()
									.isAssignableFrom(boolean.class)) {
						campos.add("boolean");
					} else if (campoList.get(i).getType().isAssignableFrom(double.class)) {
                        campos.add("double");
                    } else {
						campos.add(_tipo);
					}
				}
				String primary = (campoList.get(i).getName()
						.equals("_id") ? " primary key autoincrement " : "");
				// True for the last column written to insert and update: every later field is _id
				// or excluded.
				Boolean c1 = true;
				for (int k = i + 1; k < campoList.size(); k++)
					c1 = c1 && (campoList.get(k).getName().equals("_id") || (excludeFields != null && excludeFields.contains(campoList.get(k).getName())));
				if (!campoList.get(i).getName().equals("_id") && (excludeFields == null || !excludeFields.contains(campoList.get(i).getName())) ) {

					nombres.add(campoList.get(i).getName());

					insert = insert
							+ campoList.get(i).getName()
							+ (c1 ? ")" : ",");
					update = update + campoList.get(i).getName() + "=?"
							+ (c1 ? "" : ",");
					qInsert = qInsert + "?" + (c1 ? "" : ",");

				}

				// The create statement is closed after the last field of the list.
				Boolean c2 = (i == campoList.size() - 1);
				create = create + campoList.get(i).getName() + " "
						+ _tipo + primary + (c2 ? ");" : ",");

			}
		}

		try {
			if(createTable) {
                db.execSQL(create);
            }
		} catch (SQLException ex) {
			ex.printStackTrace();
		}

		String result = "";

		List<Integer> tablas = new ArrayList<Integer>();

		// For class Hotel this looks for raw resources hotel, hotel1 up to hotel9; getIdentifier
		// returns 0 for missing names, which are skipped. Remote loads add one placeholder so the
		// loop runs once over contenido.
		if (localStart) {
			String packageName = context.getPackageName();
			for (int i = 0; i < 10; i++) {
				int tablaId = context
						.getResources()
						.getIdentifier((tabla.toLowerCase() + (i == 0 ? "" : Integer.toString(i))), "raw", packageName);
				if (tablaId != 0) {
					tablas.add(tablaId);
				}
			}
		} else {
			tablas.add(0);
		}

		for (Integer tablaId : tablas) {
			if (localStart) {

				try {
					result = RawResources.read(context,tablaId);
				} catch (IOException e) {
					e.printStackTrace();
				}

			} else {
				result = contenido;
			}

			if (!result.equals("")) {
				try {
					JSONArray respuestas;
					// A single JSON object is wrapped in an array so both shapes share the row
					// loop.
					if (result.trim().startsWith("[")) {
						respuestas = new JSONArray(result);
					} else {
						respuestas = new JSONArray();

						respuestas.put(new JSONObject(result));

					}

					for (int i = 0; i < respuestas.length(); i++) {

						JSONObject fila = respuestas.getJSONObject(i);

						int fId = 0;
						Boolean fResult = true;
						// With mostrarErrores false each row is upserted: its key is read, and if
						// the key already exists the update form is used. Keys are re-queried for
						// every row, so rows inserted earlier in the same load are seen.
						if (!mostrarErrores) {
							fId = fila.getInt(id);
							List<Integer> fDuplicados = queryColumn(Integer.class,
									"select " + id + " from  " + tabla);

							fResult = !fDuplicados.contains(fId);

						}

						// Insert and update list the same columns in the same order, so one bind
						// loop serves both.
						SQLiteStatement stmt = db
								.compileStatement(fResult ? insert + " values("
										+ qInsert + ")" : update + " where "
										+ id + "=" + Integer.toString(fId));
						stmt.clearBindings();
						String tipo;
						// Values are read as strings; a JSON null gives the text "null", which
						// maps to 0, 0.0, parseDate("0"), false or an empty string. Example:
						// "TRUE" in a boolean column binds 1. A row missing a loaded column throws
						// JSONException.
						for (int j = 0; j < nombres.size(); j++) {

							tipo = campos.get(j);
							if (tipo.equals("integer")) {
								stmt.bindLong(
										j + 1,
										Integer.parseInt(fila.getString(nombres.get(j)).equals("null")?"0":fila.getString(nombres.get(j))));
							}
                            if (tipo.equals("double")) {
                                stmt.bindDouble(
                                        j + 1,
                                        Double.parseDouble(fila.getString(nombres.get(j)).equals("null")?"0":fila.getString(nombres.get(j))));
                            }
							if (tipo.equals("date")) {
								stmt.bindLong(
										j + 1,
										AppUtils.parseDate(fila.getString(nombres.get(j)).equals("null")?"0":fila.getString(nombres.get(j))));
							}
							if (tipo.equals("boolean")) {
								stmt.bindLong(j + 1, ((fila.getString(nombres.get(j)).equals("null") ? "false" : fila.getString(nombres.get(j))).toLowerCase().equals("true") ? 1
										: 0));
							}
							if (tipo.equals("text")) {

								stmt.bindString(j + 1,
										fila.getString(nombres.get(j)).equals("null")?"":fila.getString(nombres.get(j)));
							}

						}
						stmt.execute();

						stmt.close();

					}

				} catch (JSONException e1) {
					e1.printStackTrace();
					throw e1;
				}
			}
		}

	}

    /**
     * Runs syncTables over a one-element list.
     */
    public void syncTable(TableSync t) {
        List<TableSync> l = new ArrayList<>();
        l.add(t);

        syncTables(l);
    }

	/**
	 * For each spec with sync on, it derives the key column, resolves the URL, reads the local
	 * maximum version, fetches newer rows and loads them.
	 */
	public void syncTables(List<TableSync> spec) {

		for (TableSync t : spec) {
			if (t.sync) {
				String nombre = t.table.getClass().getSimpleName();
                String id = nombre+"Id";


                if(DatabaseHelper.useIdPrefix)
                {
                    id = "Id"+nombre;
                }
                if(!t.idColumn.equals(""))
                {
                    id = t.idColumn;
                }


				// Only column 1, the maximum version, is read; with no version column this query
				// is not run.
				String version = "Select max(" + id + "),max("
						+ (t.versionColumn.equals("") ? "0" : t.versionColumn)
						+ ") from " + nombre;
				long maxTicks = 0;
				String url = t.url;
				// An empty URL is taken from the static field Config.WS_ plus the upper-cased
				// table name, such as WS_HOTEL for Hotel; if that field is absent the URL stays
				// empty.
				if (url.equals("")) {

					try {
						Field f = Config.class.getField("WS_"
								+ nombre.toUpperCase());
						try {
							url = (String) f.get(url);
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
					} catch (NoSuchFieldException e) {
						e.printStackTrace();
					}
				}

				Boolean rowEmpty=true;

				// An aggregate query returns one row even on an empty table, so rowEmpty becomes
				// false whenever a version column exists. Incremental loads then upsert by key,
				// while full reloads insert plainly after the delete.
				if (!t.versionColumn.equals("")) {
					Cursor c = database.rawQuery(version, null);
					if (c.moveToFirst()) {
						maxTicks = c.getLong(1);
						rowEmpty=false;
					}
					else
					{	
						rowEmpty=true;
					}
					c.close();
				}else{
					rowEmpty=true;
				}

				if (!t.versionColumn.equals("")) {

					// The server receives the local maximum, e.g. url?f=123456, to return only
					// newer rows.
					url = url + "?f=" + Long.toString(maxTicks);

				}

				String result = WebService.get(url);

				try {
					if (!result.trim().equals("")) {
						if(t.useTransaction) {
                            database.beginTransaction();
                        }
						// Without a version column the table is emptied and fully reloaded from
						// the response.
						if (t.versionColumn.equals("")) {
							database.execSQL("delete from " + nombre);
						}
						createTableAndLoad(database, t.table, false, false, result,
                                rowEmpty, t.excludedColumns);
						
						if(t.useTransaction) {
                            database.setTransactionSuccessful();
                        }
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				} 
				finally
				{
									// Mirrors the beginTransaction condition, so endTransaction
									// runs only for a started transaction; without
									// setTransactionSuccessful it rolls back.
									if (!result.trim().equals("")&&t.useTransaction) {
					database.endTransaction();	
								}
				}

			}
		}

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		if (!DatabaseHelper.seedDisabled) {
			for (TableSync t : DatabaseHelper.tableSpecs) {
				try {
					createTable(db, t.table, true, true, "",true);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Opens the writable database once and caches it in the static field for all instances.
	 */
	public SQLiteDatabase getDatabase() {
		if (database == null) {
			database = getWritableDatabase();
		}
		return database;
	}

	/**
	 * Deliberately empty, so the shared static handle stays open for every helper instance.
	 */
	@Override
	public void close() {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Builds an update over every non-_id field and reads _id; when _id is 0 the object has no
	 * row, and false is returned without touching the database. Nulls bind as NULL, booleans as 1
	 * or 0, dates as milliseconds and the rest as toString. Each bind position is the field's list
	 * index plus one.
	 */
	public Boolean update(Tabla obj) {
		if (obj == null) {
			return false;
		}
		List<Field> fields = DatabaseHelper.getFieldList(obj.getClass());
		String idTabla = "_id";
		String update = "update " + obj.getClass().getSimpleName() + " set ";

		int id = 0;
		String updateFields = "";
		for (int i = 0; i < fields.size(); i++) {

			if (!fields.get(i).getName().equals(idTabla)) {
				// True for the final field, or for the second-to-last when _id comes last, so the
				// set list ends without a comma.
				Boolean c1 = (i == fields.size() - 1 || (fields.get(
						fields.size() - 1).getName().equals(idTabla) && i == fields
						.size() - 2));

				Field field = fields.get(i);

				updateFields = updateFields + field.getName() + "=?"
						+ (c1 ? "" : ",");

			} else {
				try {
					id = fields.get(i).getInt(obj);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					return false;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					return false;
				}
			}
		}
		if (id != 0) {
			update = update + updateFields + " where _id="
					+ Integer.toString(id);
			SQLiteStatement stmt = database.compileStatement(update);
			stmt.clearBindings();
			for (int i = 0; i < fields.size(); i++) {
				try {
					if (!fields.get(i).getName().equals(idTabla)) {
						if (fields.get(i).get(obj) == null) {
							stmt.bindNull(i + 1);
						} else if (fields.get(i).getType()
								.isAssignableFrom(Boolean.class)
								|| fields.get(i).getType()
										.isAssignableFrom(boolean.class)) {
							stmt.bindLong(
									i + 1,
									(((Boolean) fields.get(i).get(obj)) ? 1
											: 0));

						} else if (fields.get(i).getType()
								.isAssignableFrom(Date.class)) {
							stmt.bindLong(i + 1, ((Date) fields.get(i).get(obj))
									.getTime());

						} else {
							stmt.bindString(i + 1, fields.get(i).get(obj)
									.toString());
						}
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					return false;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					return false;
				}
			}
			stmt.execute();
			stmt.close();
			return true;
		}
		return false;
	}

	/**
	 * Synchronizes every registered spec; syncTables skips those with sync set to false.
	 */
	public void syncAll() {
		syncTables(tableSpecs);
	}

}
