package cz.jaldenix.bulbsqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import cz.jaldenix.bulbsqlite.annotations.ColumnAnnotation;
import cz.jaldenix.bulbsqlite.annotations.ColumnAnnotation.MODIFICATORS;
import cz.jaldenix.bulbsqlite.annotations.ColumnJoinAnnotation;
import cz.jaldenix.bulbsqlite.annotations.ColumnJoinAnnotation.JOINTYPE;
import cz.jaldenix.bulbsqlite.annotations.TableClassAnnotation;
import cz.jaldenix.bulbsqlite.exceptions.TableNotCreated;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;

public class TableDA extends DataAccess {
	/**
	 * Processing mode read from the class annotation. TYPES turns every public field into a column
	 * by its Java type; any other mode uses per-field ColumnAnnotation. The data methods throw
	 * TableNotCreated when it is NONE.
	 */
	private TableClassAnnotation.TABLE_PROCESSING_TYPE type;
	private SQLiteDS sqLiteDS ;
	/**
	 * Starts as "TAB", is replaced by the class's simple name, and then by the annotation's
	 * tableName.
	 */
	private String TABLE_NAME="TAB";
	/**
	 * Holds the CREATE TABLE statement that initDatabase builds and createTable executes.
	 */
	private String CREATE_TABLE = "";
	private Class<? extends Object> rootClass;
	
	/**
	 * Column name to SQL type text, including modifiers, e.g. "id" -> "INTEGER PRIMARY KEY
	 * AUTOINCREMENT". It drives CREATE TABLE, the schema comparison and fetch's projection. Being
	 * a HashMap, its column order follows hashing, not field order.
	 */
	private HashMap<String, String> columns;
	/**
	 * Column name to Java field name, filled only in annotation mode and read by fetch to find the
	 * field for each column.
	 */
	private HashMap<String, String> anotationToColumn;
	/**
	 * Java field name to its relation metadata, for every field carrying ColumnJoinAnnotation.
	 */
	private HashMap<String, Join> joinToColumn;
	/**
	 * Columns that go into the single composite index idx_<table>, taken from INDEX and
	 * PRIMARY_KEY modifiers in field order.
	 */
	private List<String> indexToColumn;
	/**
	 * Cache of getFieldType results, keyed by the field type's simple name.
	 */
	private HashMap<String, FieldType> fieldType;
	/**
	 * Cache for getField, keyed by column name. The first object's class decides which Field is
	 * cached.
	 */
	private HashMap<String, Field> columnToField;
	
	/**
	 * Uses the shared SQLiteDS instance. initDatabase must still be called before any data method.
	 */
	public TableDA() {
		super();
		sqLiteDS = SQLiteDS.getInstance();
	}
	
	public TableDA(SQLiteDS sqLiteDS) {
		super();
		this.sqLiteDS = sqLiteDS;
	}
	
	/**
	 * Initializes the table for the runtime class of o straight away.
	 */
	public TableDA(Object o) {
		super();
		sqLiteDS = SQLiteDS.getInstance();
		this.initDatabase(o.getClass());
	}
	
	public void initDatabase(Object o){
		initDatabase(o.getClass());
	}
	
	/**
	 * Resets every map and then, only when the class carries TableClassAnnotation, reads the mode
	 * and table name, fills the maps, and creates or updates the table. Without the annotation the
	 * maps stay empty and no SQL runs. For a class Person annotated with tableName "people",
	 * TABLE_NAME goes "Person" -> "people".
	 */
	public void initDatabase(Class<?> clazz){
		rootClass = clazz;
		TABLE_NAME = clazz.getSimpleName();
		if(sqLiteDS.debugMode) Log.v("TableDA:"+getTABLE_NAME() , "initDatabase : "+TABLE_NAME);
		
		columns = new HashMap<String, String>();
		anotationToColumn = new HashMap<String, String>();
		joinToColumn = new HashMap<String, TableDA.Join>();
		fieldType = new HashMap<String, TableDA.FieldType>();
		columnToField = new HashMap<String, Field>(); 
		indexToColumn = new ArrayList<String>();
		
		if(clazz.isAnnotationPresent(TableClassAnnotation.class)){
			if(sqLiteDS.debugMode) Log.v("TableDA:"+getTABLE_NAME(), "initDatabase : annotation process");
			TableClassAnnotation metadata = clazz.getAnnotation(TableClassAnnotation.class);
			type = metadata.processingType();
			TABLE_NAME = metadata.tableName();
			if(sqLiteDS.debugMode) Log.v("TABLE_NAME", TABLE_NAME);
			processTableInfo();
			
			CREATE_TABLE+= generateCreateTable();
			createOrUpdateTable();
		}
	}
	
	/**
	 * In TYPES mode each public field becomes a column named after the field, typed from its
	 * simple type name; e.g. String name gives "name TEXT". That mode reads no modifiers or joins.
	 * The other modes read ColumnAnnotation and ColumnJoinAnnotation, field by field.
	 */
	private void processTableInfo() {
		if(sqLiteDS.debugMode) Log.v("TableDA:"+getTABLE_NAME(), "initDatabase : processTableInfo");
		if(type == TableClassAnnotation.TABLE_PROCESSING_TYPE.TYPES){
			for (Field field : rootClass.getFields()) {
				if(sqLiteDS.debugMode) Log.v(field.getName(), field.getType().getSimpleName()+" -> "+dataTypeToSqlType(field.getType().getSimpleName()));
				columns.put(field.getName(), dataTypeToSqlType(field.getType().getSimpleName()));
			}
			
			
		}else{ 
			for (Field field : rootClass.getFields()) {
				
				if(field.isAnnotationPresent(ColumnAnnotation.class)){
					ColumnAnnotation colanot = field.getAnnotation(ColumnAnnotation.class);
					String columnName = colanot.columnName();
					// The annotation's dataType enum name goes through the same mapping as Java
					// type names, so e.g. a value named Date becomes REAL.
					String dataType =  dataTypeToSqlType(colanot.dataType().name()) ;
					MODIFICATORS[] mods =  colanot.modificators();
					
					// only fields with a columnName become columns
					if(columnName != null && !columnName.isEmpty()){
						// Modifier text is appended in the order the annotation lists it.
						// PRIMARY_KEY must come before AUTO_INCREMENT so the type reads "INTEGER
						// PRIMARY KEY AUTOINCREMENT", which is the order SQLite's syntax takes.
						if (mods != null && mods.length >0) {
							for (MODIFICATORS mod : mods) {
								switch (mod) {
								case AUTO_INCREMENT:
									dataType += " "+modificatorToSql(mod);
									break;
								// INDEX adds the column to the composite index but adds nothing to
								// its type text.
								case INDEX:
									indexToColumn.add(columnName);
									break;
								case PRIMARY_KEY:
									indexToColumn.add(columnName);
									dataType += " "+modificatorToSql(mod);
									break;

								default:
									break;
								}
							}
						}
						
						if(sqLiteDS.debugMode) Log.v(columnName, colanot.dataType().name()+" -> "+dataType);
						columns.put(columnName, dataType);
						anotationToColumn.put(columnName, field.getName());
					}
				}
				
				// Join handling does not depend on ColumnAnnotation, so a field can carry both
				// annotations or only the join one.
				if(field.isAnnotationPresent(ColumnJoinAnnotation.class)){
					ColumnJoinAnnotation joinanot = field.getAnnotation(ColumnJoinAnnotation.class);
					String joinTable = joinanot.joinTable();
					String joinColumn = joinanot.joinColumn();
					ColumnJoinAnnotation.JOINTYPE joinType = joinanot.joinType();
					
					Join join = new Join();
					join.field = field;
					join.joinColumn = joinColumn;
					join.joinTable = joinTable;
					join.joinType = joinType;
					
					// ONE_TO_ONE takes the field's declared type. The list joins take the first
					// generic argument, so those fields must be declared parameterized, e.g.
					// List<Tag>, or the ParameterizedType cast throws ClassCastException.
					if(join.joinType == JOINTYPE.ONE_TO_ONE){
						join.objectClass = field.getType();						
					}else if(join.joinType == JOINTYPE.ONE_TO_MANY){
						ParameterizedType type = (ParameterizedType) field.getGenericType();
						join.objectClass = (Class<?>)type.getActualTypeArguments()[0];
					}else if(join.joinType == JOINTYPE.MANY_TO_MANY){
						ParameterizedType type = (ParameterizedType) field.getGenericType();
						Class<?> theClass = (Class<?>)type.getActualTypeArguments()[0];
						// The related class must itself carry TableClassAnnotation, because its
						// tableName names the link table.
						TableClassAnnotation otherClassMetadata = theClass.getAnnotation(TableClassAnnotation.class);
						
						String ourTable = this.TABLE_NAME;
						String otherTable = otherClassMetadata.tableName();
						String joinTableName = String.valueOf(ourTable.compareToIgnoreCase(otherClassMetadata.tableName())<=0 ? ourTable+"_"+otherClassMetadata.tableName() :  otherClassMetadata.tableName()+"_"+ourTable );
						
						join.objectClass = theClass;
						// Example: this table "person" and other "group". "group" sorts first, so
						// the link table is "group_person", COL_ID_1 "group_id", COL_ID_2
						// "person_id" and mtmColumn "person_id". The Group side computes the same
						// names, so both classes share one link table.
						join.mtNJoinTable = new MtNJoinTable();
						
						// join table and its columns are named in alphabetical order of the two tables
						if(ourTable.compareToIgnoreCase(otherTable)<=0){
							joinTableName = this.TABLE_NAME+"_"+otherClassMetadata.tableName();
							join.mtNJoinTable.COL_ID_1 = this.TABLE_NAME+"_id";
							join.mtNJoinTable.COL_ID_2 = otherClassMetadata.tableName()+"_id";
							join.mtmColumn = join.mtNJoinTable.COL_ID_1;
						}else{
							joinTableName = otherClassMetadata.tableName()+"_"+this.TABLE_NAME;
							join.mtNJoinTable.COL_ID_1 = otherClassMetadata.tableName()+"_id";
							join.mtNJoinTable.COL_ID_2 = this.TABLE_NAME+"_id";
							join.mtmColumn = join.mtNJoinTable.COL_ID_2;
						}
						
						join.mtNJoinTable.TABLE_NAME = joinTableName;						
						if(sqLiteDS.debugMode) Log.v("joinMtMTable",joinTableName+" "+join.mtNJoinTable.getCreateTableSql());
					}
					
					if(sqLiteDS.debugMode) Log.v("join", join.toString());
					
					// Keyed by Java field name, which is the key insert, update and fetch use when
					// they reach the field.
					joinToColumn.put(field.getName(), join);
				}
				
			}
		}		
	}

	/**
	 * Builds e.g. "CREATE TABLE people (id INTEGER PRIMARY KEY,name TEXT);". At least one column
	 * is expected, because the single character trimmed before ");" is meant to be the comma after
	 * the last column.
	 */
	private String generateCreateTable() {
		if(sqLiteDS.debugMode) Log.v("TableDA:"+getTABLE_NAME(), "initDatabase : generateCreateTable");
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE "+ TABLE_NAME + " (");
		for (Entry<String,String> c : columns.entrySet()) {
			sb.append(c.getKey()+" "+c.getValue()+",");
		}
		sb = new StringBuilder(sb.substring(0, sb.length()-1));
		sb.append(");");
		return sb.toString();
	}
	
	/**
	 * Chooses by existence only. An existing table is reconciled column by column instead of being
	 * recreated.
	 */
	private void createOrUpdateTable(){
		if (!isTableExists()) {
			createTable();
		}else{
			updateTable();
		}
	}
	
	/**
	 * Runs on one write connection: the main table first, then each many-to-many link table not
	 * yet present, then the composite index.
	 */
	private void createTable(){
		if(sqLiteDS.debugMode) Log.v("CREATE_TABLE", CREATE_TABLE);
		openToWrite();
		mDb.execSQL(CREATE_TABLE);
		for (Entry<String,Join> j : joinToColumn.entrySet()) {
			if(j.getValue() != null && j.getValue().mtNJoinTable != null &&  j.getValue().joinType == JOINTYPE.MANY_TO_MANY && !j.getValue().mtNJoinTable.isTableExists())
				mDb.execSQL(j.getValue().mtNJoinTable.getCreateTableSql());
		}
		createIndexes();
		close();
	}

	/**
	 * Builds one composite index over every indexed column, e.g. id and email give "CREATE INDEX
	 * idx_people ON people (id,email);". The caller must already hold mDb open.
	 */
	private void createIndexes() {
		if(indexToColumn != null && !indexToColumn.isEmpty()){
			String index1 = "";
			for (String idx : indexToColumn) {
				index1 += (index1.isEmpty() ?  "" :  ",") +  idx;
			}
			
			String CREATE_INDEX = " CREATE INDEX "
	                + "idx"+"_"+TABLE_NAME + " ON " + TABLE_NAME + " ("
	                + index1 + ")" + ";";
			if(sqLiteDS.debugMode) Log.v("CREATE_TABLE indexes", CREATE_INDEX);
			mDb.execSQL(CREATE_INDEX);
		}
		
	}

	private void updateTable(){
		if(sqLiteDS.debugMode) Log.v("TableDA:"+getTABLE_NAME(), "updateTable");
		
		HashMap<String, String> dbColumns = new HashMap<String, String>(columns);
		ArrayList<String> removeColumns = new ArrayList<String>();
		openToWrite();
		String getminfo = "PRAGMA table_info('"+TABLE_NAME+"')";
		Cursor c = mDb.rawQuery(getminfo, null);
		
		for(c.moveToFirst();!c.isAfterLast(); c.moveToNext()){
			String column = c.getString(c.getColumnIndex("name"));
			String type = c.getString(c.getColumnIndex("type"));
			
			if(dbColumns.containsKey(column) && (dbColumns.get(column).compareToIgnoreCase(type)==0 || dbColumns.get(column).toLowerCase().contains(type.toLowerCase())  ) || column.compareToIgnoreCase("_ID")==0){
				if(sqLiteDS.debugMode) Log.v(" -> ", "column " + column+"("+type+") ok nothing to do" );
			}else{
				if(!dbColumns.containsKey(column)){
					if(sqLiteDS.debugMode) Log.v(" -> ", "column " + column+"("+type+") remove" );
					removeColumns.add(column);
				}else if(dbColumns.get(column).compareToIgnoreCase(type.toLowerCase())!=0){
					if(sqLiteDS.debugMode) Log.v(" -> ", "column " + column+"("+type+") remove and recreate  ("+dbColumns.get(column)+" != "+type+")" );
					removeColumns.add(column);
				}
			}	
			// Striking each seen column leaves only the columns the table does not have yet.
			dbColumns.remove(column);
		}
		
		// Additions run before the rebuild, so the added columns exist in the table whose column
		// list dropColumn copies from.
		if(!dbColumns.isEmpty()) for(Entry<String, String> append : dbColumns.entrySet()){
			if(sqLiteDS.debugMode) Log.v(" -> ", "column " + append.getKey() + " " + append.getValue()+" add");
			mDb.execSQL("ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+append.getKey()+" "+append.getValue());
		}
		
		// dropColumn is called even with an empty array. The table is then still rebuilt from
		// generateCreateTable and every row copied.
		dropColumn(removeColumns.toArray(new String[removeColumns.size()]));	
		c.close();
		close();
	}
	
	private void checkIndexes(){
		if(indexToColumn != null && !indexToColumn.isEmpty()){
			if(sqLiteDS.debugMode) Log.v("TableDA:"+getTABLE_NAME(),"check indexes ");
			
			List<String> indexes = null;
			
			try {
				indexes = fetchTableIndexes();
				if(sqLiteDS.debugMode) Log.v("TableDA:"+getTABLE_NAME(),Arrays.toString(indexes.toArray()));
			} catch (Exception e1) {
				throw new RuntimeException(e1);
			}
			
			boolean updateIndex = false;
			
			for (String idx : indexToColumn) {
				if(indexes != null && indexes.size()!=0){
					boolean feak = false;	
					for (String c : indexes) {
						if(c.contains(idx)){
							if(sqLiteDS.debugMode) Log.v("TableDA:"+getTABLE_NAME(),idx + " OK ");
							feak = true;
						}
					}
					if(!feak){
						updateIndex = true;
						break;
					}
				}else{
					updateIndex = true;
				}
			}
			
			if(updateIndex){
				if(sqLiteDS.debugMode) Log.v("TableDA:"+getTABLE_NAME(),"creating new indexes");
				mDb.execSQL("DROP INDEX IF EXISTS idx_"+TABLE_NAME);
				createIndexes();
			}
		}
	}
	
	/**
	 * Deletes every row but keeps the table, its schema and its index.
	 */
	public void truncate() {
		if(sqLiteDS.debugMode) Log.v("TableDA:"+getTABLE_NAME(), "truncate");
		openToWrite();
		mDb.execSQL("DELETE FROM "+TABLE_NAME);
		close();
	}
	
	/**
	 * Looks the name up in sqlite_master. It opens and closes its own connection, so it can run
	 * before the table exists.
	 */
	public boolean isTableExists() {
		if(sqLiteDS.debugMode) Log.v("TableDA:"+getTABLE_NAME(), "isTableExists");
		openToRead();
		Cursor cursor = mDb.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='"+TABLE_NAME+"'", null);
	    if(cursor.getCount()==0) {
	    	cursor.close();
	    	close();
	    	return false;
	    }
	    cursor.close();
	    close();
	    return true;
	}
	
	/**
	 * Uses mDb as it stands and does not open it, so the caller must hold an open connection;
	 * update calls it inside its own open transaction.
	 */
	public long getRowCount(){
		if(sqLiteDS.debugMode) Log.v("TableDA:"+getTABLE_NAME(), "getRowCount");
		if(mDb == null) throw new NullPointerException("Database cannot be null!");
		
		return DatabaseUtils.queryNumEntries(mDb, TABLE_NAME); 
	}
	
	/**
	 * where is bare SQL without the WHERE keyword, e.g. "id = '5'".
	 */
	public long getRowCount(String where){
		if(sqLiteDS.debugMode) Log.v("TableDA:"+getTABLE_NAME(), "getRowCount where "+ where);
		if(mDb == null) throw new NullPointerException("Database cannot be null!");
		
		return DatabaseUtils.queryNumEntries(mDb, TABLE_NAME, where); 
	}
	
	@SuppressWarnings("all")
	private void dropColumn(String... columnsToRemove){
		if(sqLiteDS.debugMode) Log.v("TableDA:"+getTABLE_NAME(), "dropColumn "+Arrays.toString(columnsToRemove));
		openToWrite();
		
		
		// The copy list comes from the table's current columns, so columns added by ALTER just
		// before are copied as well.
		List<String> columns = getTableColumns();
		columns.removeAll(Arrays.asList(columnsToRemove));
		String columnsSeperated = TextUtils.join(",", columns);
	
		
		try {
			mDb.execSQL("ALTER TABLE " +TABLE_NAME + " RENAME TO " +TABLE_NAME+"_old" + ";");
		}catch (SQLiteException e){
			mDb.execSQL("DROP TABLE " +TABLE_NAME+"_old" + ";");
			mDb.execSQL("ALTER TABLE " +TABLE_NAME + " RENAME TO " +TABLE_NAME+"_old" + ";");
		}

		mDb.execSQL(generateCreateTable());

		//copy all data from old table
		mDb.execSQL(
		"INSERT INTO "+TABLE_NAME+"(" + columnsSeperated +") SELECT "+ columnsSeperated+" FROM " +TABLE_NAME+"_old;");
		
		mDb.execSQL("DROP TABLE " +TABLE_NAME+"_old" + ";");
		
		close();
	}
	
	private List<String> getTableColumns() {
		if(sqLiteDS.debugMode) Log.v("TableDA:"+getTABLE_NAME(), "getTableColumns");
		openToRead();
		ArrayList<String> columns = new ArrayList<String>();
		String cmd = "pragma table_info(" + TABLE_NAME +");";
		Cursor cur = mDb.rawQuery(cmd, null);
		while (cur.moveToNext()) {
			columns.add(cur.getString(cur.getColumnIndex("name")));
		}
		cur.close();
		close();
		return columns;
	}
	
	/**
	 * Compares ignoring case, so Java names and annotation enum names both work: "long" and "Long"
	 * give REAL, "int" and "boolean" give INTEGER. Unlisted names such as "float" fall back to
	 * VARCHAR(20).
	 */
	private String dataTypeToSqlType(String dataType){
		String type = "VARCHAR(20)";
		if(dataType.compareToIgnoreCase("String") == 0){
			type = "TEXT";
		}else if(dataType.compareToIgnoreCase("int") == 0){
			type = "INTEGER";
		}else if(dataType.compareToIgnoreCase("Integer") == 0){
			type = "INTEGER";
		}else if(dataType.compareToIgnoreCase("Date") == 0){
			type = "REAL";
		}else if(dataType.compareToIgnoreCase("Long") == 0){
			type = "REAL";
		}else if(dataType.compareToIgnoreCase("Double") == 0){
			type = "REAL";
		}else if(dataType.compareToIgnoreCase("Boolean") == 0){
			type = "INTEGER";
		}else{
			type = "VARCHAR(20)";
		}
		return type;
	}
	
	/**
	 * Matches on the enum name. INDEX and any other modifier give an empty string, because they
	 * change no column type.
	 */
	private String modificatorToSql(MODIFICATORS mod){
		if(mod.name().compareToIgnoreCase("PRIMARY_KEY") == 0){
			return "PRIMARY KEY";
		}else if(mod.name().compareToIgnoreCase("AUTO_INCREMENT") == 0){
			return "AUTOINCREMENT";
		}else{
			return "";
		}		
	}
	
	/**
	 * Column names from the columns map, used as fetch's projection in HashMap order.
	 */
	private String[] getAllColumns() throws TableNotCreated{
		if(type == TableClassAnnotation.TABLE_PROCESSING_TYPE.NONE) throw new TableNotCreated("Cannot get columns. Object is not assigned to database table.");
		return columns.keySet().toArray(new String[columns.keySet().size()]);
	}
	
	private String getAllColumnsString() throws Exception{
		if(type == TableClassAnnotation.TABLE_PROCESSING_TYPE.NONE) throw new TableNotCreated("Cannot get columns. Object is not assigned to database table.");
		String ret = ""; 
		for (String k : columns.keySet()) {
			ret+=","+k;
		}
		ret = ret.substring(1);
		return ret;
	}
	
	/**
	 * Spreads the list into insert's varargs, so all of it shares one transaction.
	 */
	public List<Long> insertAll(List<?> list) throws Exception{
		return insert(list.toArray(new Object[list.size()]));
	}
	
	/**
	 * Returns the row ids from insertWithOnConflict in input order, one for each non-null object
	 * that yielded at least one value. Null objects and objects with no values add no entry, so
	 * the list can be shorter than the input. CONFLICT_REPLACE makes a row that clashes on a key
	 * or unique column replace the stored row.
	 */
	public List<Long> insert(Object... list) throws Exception{
		if(type == TableClassAnnotation.TABLE_PROCESSING_TYPE.NONE) throw new TableNotCreated("Cannot insert. Object is not assigned to database table.");
		ArrayList<Long> ret = new ArrayList<Long>();
		openToWrite();
		mDb.beginTransaction();
		// All objects of one call share a transaction. Reflection failures are printed and thrown
		// on. After any failure setTransactionSuccessful is skipped, so endTransaction rolls back
		// every row of the call.
		try {
			for (Object object : list) {
				if(object != null){
					ContentValues insertValues = new ContentValues();
					// TYPES mode writes every column from the field of the same name. A null Date
					// is stored as 0 and other nulls as SQL NULL; a Date 1.5 s after the epoch is
					// stored as 1500.
					if(type == TableClassAnnotation.TABLE_PROCESSING_TYPE.TYPES){
						for (Entry<String, String>  column : columns.entrySet()) {
							Field field = getField(object, column.getKey());
							field.setAccessible(true);
							
							switch (getFieldType(field)) {
							case Date:
								insertValues.put(column.getKey(), field.get(object)!=null ? ((Date) field.get(object)).getTime() : 0l);
								break;
							case Long:
								insertValues.put(column.getKey(), (Long) field.get(object));
								break;
							case String:
								insertValues.put(column.getKey(), (String) field.get(object));
								break;
							case Double:
								insertValues.put(column.getKey(), (Double) field.get(object));
								break;
							case integer:
								insertValues.put(column.getKey(), (Integer) field.get(object));
								break;
							case Boolean:
								insertValues.put(column.getKey(), (Boolean) field.get(object));
								break;
							}	
						}	
					}else{
						for(Field field: rootClass.getFields()){
							field.setAccessible(true);
							
							
							// Annotation mode skips auto-increment fields so SQLite assigns their
							// values, and skips null fields so those columns keep their defaults.
							if(field.isAnnotationPresent(ColumnAnnotation.class) && !isFieldAutoIncrement(field) && field.get(object) != null){
								
								switch (getFieldType(field)) {
								case Date:
									insertValues.put(field.getAnnotation(ColumnAnnotation.class).columnName(), ((Date) field.get(object)).getTime());
									break;
								case Long:
									insertValues.put(field.getAnnotation(ColumnAnnotation.class).columnName(), (Long) field.get(object));
									break;
								case String:
									insertValues.put(field.getAnnotation(ColumnAnnotation.class).columnName(), (String) field.get(object));
									break;
								case Double:
									insertValues.put(field.getAnnotation(ColumnAnnotation.class).columnName(), (Double) field.get(object));
									break;
								case integer:
									insertValues.put(field.getAnnotation(ColumnAnnotation.class).columnName(), (Integer) field.get(object));
									break;
								case Boolean:
									insertValues.put(field.getAnnotation(ColumnAnnotation.class).columnName(), (Boolean) field.get(object));
									break;
								}								
							}
							
							// Related objects go through the related class's own TableDA. This
							// happens inside the field loop, so before this object's row is
							// written at the end of the loop.
							if(field.isAnnotationPresent(ColumnJoinAnnotation.class)){
		
								Join join = joinToColumn.get(field.getName());
								
								
								if(join.objectClass != null){
									
									TableDA da = sqLiteDS.getTable(join.objectClass);
									
									if(join.joinType == JOINTYPE.ONE_TO_ONE){
										// The constructor is only looked up, which checks that the
										// related class has a public no-argument constructor;
										// otherwise NoSuchMethodException propagates.
										join.objectClass.getConstructor(); 
										field.setAccessible(true);
										Object subobject = field.get(object);
										if(subobject != null)
											da.insert(subobject);
									}else if(join.joinType == JOINTYPE.ONE_TO_MANY){
										field.setAccessible(true);
										@SuppressWarnings("unchecked")
										List<Object> objectsOneToMany = (List<Object>) field.get(object);
										if(objectsOneToMany != null && objectsOneToMany.size()>0)
											da.insertAll(objectsOneToMany);
									}else if(join.joinType == JOINTYPE.MANY_TO_MANY){
										field.setAccessible(true);
										@SuppressWarnings("unchecked")
										List<Object> objectsOneToMany = (List<Object>) field.get(object);
										
										if(objectsOneToMany != null){
											for (Object objectMtM : objectsOneToMany) {
												MtNJoinTable mrgTab2 = join.mtNJoinTable;
												// Both primary keys must already hold values that
												// parse as int. A null key gives "null" and a
												// NumberFormatException. This table's id goes into
												// its own column, mtmColumn.
												int ownId = Integer.parseInt(findPrimaryKeyValue(object)), otherId = Integer.parseInt(findPrimaryKeyValue(objectMtM));
												if(join.mtmColumn.equals(mrgTab2.COL_ID_1)) mrgTab2.insert(ownId, otherId); else mrgTab2.insert(otherId, ownId);
											}
										}
																				
										
										// After the link rows, the related objects themselves are
										// inserted, replacing any stored rows with the same key.
										if(objectsOneToMany != null && objectsOneToMany.size()>0)
											da.insertAll(objectsOneToMany);
									}
								}else{
									// A join whose class could not be resolved is only logged;
									// that field is skipped.
									if(sqLiteDS.debugMode) Log.v("TableDA:"+getTABLE_NAME(), join.joinTable + "  --  join.objectClass is NULL");
								}
								
							}
						}
					}
					
					// An object whose fields are all null or skipped writes no row and returns no
					// id.
					if(insertValues.size() != 0)
						ret.add(mDb.insertWithOnConflict(TABLE_NAME, null, insertValues,SQLiteDatabase.CONFLICT_REPLACE ));
				}
			}	
			mDb.setTransactionSuccessful();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw e;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw e;
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
			throw e;
		} finally {
			mDb.endTransaction();
			close();
		}
		
		return ret;
	}
	
	/**
	 * Applies the same where clause to every element of the list.
	 */
	public List<Integer> updateAll(List<?> list, String where) throws Exception{
		return update(where, list.toArray(new Object[list.size()]));
	}
	
	/**
	 * Each object is looked up by its own primary key. If no row matches, the nested insert stores
	 * it and adds nothing to the result. Otherwise its values are written with the caller's where
	 * clause, not its key, and the affected-row count is added. Every object in one call shares
	 * that where clause.
	 */
	public List<Integer> update(String where,  Object... list) throws Exception{
		if(sqLiteDS.debugMode) Log.v("TableDA:"+getTABLE_NAME(), TABLE_NAME + ": update " + where );
		if(type == TableClassAnnotation.TABLE_PROCESSING_TYPE.NONE) throw new TableNotCreated("Cannot update. Object is not assigned to database table.");
		openToWrite();
		ArrayList<Integer> ret = new ArrayList<Integer>();
		mDb.beginTransaction();
		
		try {
		
			for (Object object : list) {
				if(object != null){
					String primaryKeyColumn = TableDA.findPrimaryKeyName(object);
					String primaryColumnValue = TableDA.findPrimaryKeyValue(object);
					
					// equalsClause quotes the key value, so key id with value 5 checks "id = '5'".
					// getRowCount runs on the connection opened above.
					if(this.getRowCount(equalsClause(primaryKeyColumn, primaryColumnValue)) == 0){
						if(sqLiteDS.debugMode) Log.v("update", primaryKeyColumn +" = "+primaryColumnValue+" is not in DB. Inserting");
						insert(object);
					}else{
						ContentValues insertValues = new ContentValues();
						// Unlike insert, update writes null fields too, clearing those columns; a
						// null Date still becomes 0.
						if(type == TableClassAnnotation.TABLE_PROCESSING_TYPE.TYPES){
							for (Entry<String, String>  column : columns.entrySet()) {
								Field field = object.getClass().getField(column.getKey());
								field.setAccessible(true);
								Object val = field.get(object);
								
								switch (getFieldType(field)) {
								case Date:
									insertValues.put(column.getKey(), val!=null ? ((Date) val).getTime() : 0l);
									break;
								case Long:
									insertValues.put(column.getKey(), (Long) val);
									break;
								case String:
									insertValues.put(column.getKey(), (String) val);
									break;
								case Double:
									insertValues.put(column.getKey(), (Double) val);
									break;
								case integer:
									insertValues.put(column.getKey(), (Integer) val);
									break;
								case Boolean:
									insertValues.put(column.getKey(), (Boolean) val);
									break;
								}		
							}
						}else{
							for(Field field: rootClass.getFields()){
								field.setAccessible(true);
								Object val = field.get(object);
								
								// In annotation mode auto-increment and null fields are written as
								// well, so the stored key is overwritten with the object's current
								// value.
								if(field.isAnnotationPresent(ColumnAnnotation.class)){
									String annoColumnName = field.getAnnotation(ColumnAnnotation.class).columnName();
									switch (getFieldType(field)) {
									case Date:
										insertValues.put(annoColumnName, val!=null ? ((Date) val).getTime() : 0l);
										break;
									case Long:
										insertValues.put(annoColumnName, (Long) val);
										break;
									case String:
										insertValues.put(annoColumnName, (String) val);
										break;
									case Double:
										insertValues.put(annoColumnName, (Double) val);
										break;
									case integer:
										insertValues.put(annoColumnName, (Integer) val);
										break;
									case Boolean:
										insertValues.put(annoColumnName, (Boolean) val);
										break;
									}		
									
									// This check sits inside the ColumnAnnotation branch, so
									// update follows only joins on fields that carry both
									// annotations.
									if(field.isAnnotationPresent(ColumnJoinAnnotation.class)){
										Join join = joinToColumn.get(field.getName());
										TableDA da = sqLiteDS.getTable(join.objectClass);
										if(join.joinType == JOINTYPE.ONE_TO_ONE){
											if(sqLiteDS.debugMode) Log.v("inserting join record", field.getName()+" - "+ join.objectClass.getName()+" -> "+ field.getType().getName());
											join.objectClass.getConstructor(); 
											field.setAccessible(true);
											Object subobject = field.get(object);
											// A one-to-one child is updated by its own key; the
											// nested update inserts it when it is missing.
											da.update(equalsClause(findPrimaryKeyName(subobject), findPrimaryKeyValue(subobject)),  subobject);
										}else if(join.joinType == JOINTYPE.ONE_TO_MANY){
											field.setAccessible(true);
											@SuppressWarnings("unchecked")
											List<Object> objectsOneToMany = (List<Object>) field.get(object);
											// Each child is updated by its own key.
											for (Object subobject : objectsOneToMany) {
												da.update(equalsClause(findPrimaryKeyName(subobject), findPrimaryKeyValue(subobject)), subobject);
											}
										}else if(join.joinType == JOINTYPE.MANY_TO_MANY){
											Constructor<?> cons = join.objectClass.getConstructor(); 
											Object subobject = cons.newInstance();
											field.setAccessible(true);
											@SuppressWarnings("unchecked")
											List<Object> objectsOneToMany = (List<Object>) field.get(object);
											
											MtNJoinTable mrgTab = join.mtNJoinTable;
											// Every link row holding this object's id in its own
											// column is deleted, and one row is added per current
											// list element. For id 3 with related ids 7 and 9 the
											// links become (3,7) and (3,9), in the link table's
											// column order.
											mrgTab.delete(join.mtmColumn, Integer.parseInt(findPrimaryKeyValue(object)));
											
											
											if(objectsOneToMany != null){
												for (Object objectMtM : objectsOneToMany) {
													int ownId = Integer.parseInt(findPrimaryKeyValue(object)), otherId = Integer.parseInt(findPrimaryKeyValue(objectMtM));
													if(join.mtmColumn.equals(mrgTab.COL_ID_1)) mrgTab.insert(ownId, otherId); else mrgTab.insert(otherId, ownId);
												}
											}
																					
											
											// The related objects are then inserted with replace
											// semantics, so their stored rows take the listed
											// values.
											if(objectsOneToMany != null && objectsOneToMany.size()>0)
												da.insertAll(objectsOneToMany);
											
											
										}
									}
								}
							}
						}
						
						// mDb.update returns the number of rows the where clause matched.
						ret.add(mDb.update(TABLE_NAME, insertValues, where, null));
					}
				}
			}
			
			mDb.setTransactionSuccessful();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw e;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			throw e;
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
			throw e;
		} finally {
			mDb.endTransaction();
			close();
		}
		return ret;
	}
	
	/**
	 * Runs a raw SET fragment, e.g. what "age = 30" with where "id = 5" gives "UPDATE people SET
	 * age = 30 WHERE id = 5". A null where updates every row.
	 */
	public void updateValues(String where, String what) throws Exception{
		if(type == TableClassAnnotation.TABLE_PROCESSING_TYPE.NONE) throw new TableNotCreated("Cannot updateValues. Object is not assigned to database table.");
		openToWrite();
		mDb.beginTransaction();
		if(sqLiteDS.debugMode) Log.v("TableDA:"+getTABLE_NAME(), "UPDATE "+TABLE_NAME + " SET "+what + ((where!=null) ? " WHERE " + where : "") );
		mDb.execSQL("UPDATE "+TABLE_NAME + " SET "+what + ((where!=null) ? " WHERE " + where : ""));
		mDb.setTransactionSuccessful();
		mDb.endTransaction();
		
		close();
	}
	
	public String generateWhere(HashMap<Field, String> filters) throws TableNotCreated{
		if(type == TableClassAnnotation.TABLE_PROCESSING_TYPE.NONE) throw new TableNotCreated("Cannot fetch. Object is not assigned to database table.");
		
		if(filters!= null && filters.size()>0){
			
			
		}
		
		return null;
	}
	
	public Object fetchOne(String where) throws Exception{
		return fetchOne(where, null);
	}
	
	public Object fetchOne(String where, boolean partOfTransaction ) throws Exception{
		return fetchOne(where, null, partOfTransaction);
	}

	public Object fetchOne(String where, String orderBy) throws Exception{
		return fetchOne(where, orderBy, false);
	}
	
	/**
	 * Loads every matching row through fetch and returns only the first, or null when there are
	 * none. orderBy decides which row comes first.
	 */
	public Object fetchOne(String where, String orderBy, boolean partOfTransaction ) throws Exception{
		if(type == TableClassAnnotation.TABLE_PROCESSING_TYPE.NONE) throw new TableNotCreated("Cannot delete. Object is not assigned to database table.");
		if(sqLiteDS.debugMode) Log.v("TableDA:"+getTABLE_NAME(), "fetchOne where "+ where +
				" redirecting to fetch()");
		
		List<Object> result =  fetch(where, orderBy, partOfTransaction);
		
		if(result != null && result.size() > 0){
			return result.get(0);
		}else
			return null;
	}
	
	public List<Object> fetch(String where, String orderBy) throws TableNotCreated, Exception{
		return fetch(where, orderBy, false);
	}
	@SuppressWarnings("resource")
	private List<Object> fetch(String where, String orderBy, boolean partOfTransaction) throws TableNotCreated, Exception{
		if(type == TableClassAnnotation.TABLE_PROCESSING_TYPE.NONE) throw new TableNotCreated("Cannot fetch. Object is not assigned to database table.");
		if(sqLiteDS.debugMode) Log.v("TableDA:"+getTABLE_NAME(), "fetch where "+ where + " orderBy "+ orderBy);
		
		if(!partOfTransaction){
			openToRead();
			mDb.beginTransaction();
		}
		
		Cursor cursor = mDb.query(TABLE_NAME, getAllColumns(), where, null, null, null, orderBy);
		
		List<Object> result = new ArrayList<Object>();
		
		
		try {
			Constructor<?> cons = rootClass.getConstructor(); 
		
		
			for(cursor.moveToFirst();!cursor.isAfterLast(); cursor.moveToNext()){
				Object subobject = cons.newInstance();
			
				for (Entry<String, String> column : columns.entrySet()) {
					try {
						// TYPES columns are named after their fields. Annotation mode maps the
						// column back to its field through anotationToColumn.
						String key = (type == TableClassAnnotation.TABLE_PROCESSING_TYPE.TYPES) ? column.getKey() : anotationToColumn.get(column.getKey());
					
						Field field = subobject.getClass().getField(key);				
						field.setAccessible(true);
					
						switch (getFieldType(field)) {
						case Date:
							// Dates are rebuilt from stored milliseconds. Booleans are true only
							// for a stored 1, so 0 or 2 read as false.
							field.set(subobject, new Date(cursor.getLong(cursor.getColumnIndex(column.getKey()))));
							break;
						case Long:
							field.set(subobject, cursor.getLong(cursor.getColumnIndex(column.getKey())));
							break;
						case String:
							field.set(subobject, cursor.getString(cursor.getColumnIndex(column.getKey())));
							break;
						case Double:
							field.set(subobject, cursor.getDouble(cursor.getColumnIndex(column.getKey())));
							break;
						case integer:
							field.set(subobject, cursor.getInt(cursor.getColumnIndex(column.getKey())));
							break;
						case Boolean:
							field.set(subobject, cursor.getInt(cursor.getColumnIndex(column.getKey()))==1 ? true : false);
							break;
						}
					
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (NoSuchFieldException e) {
						e.printStackTrace();
					}
				} 
			
				for(Entry<String, Join> joinColumnTypeInfo: joinToColumn.entrySet()){
					if(joinToColumn.containsKey(joinColumnTypeInfo.getKey())){					
						Field field = subobject.getClass().getField(joinColumnTypeInfo.getKey());
						Join join = joinToColumn.get(field.getName());
						TableDA da = sqLiteDS.getTable(join.objectClass);
					
						// One-to-one and one-to-many load the child rows whose joinColumn equals
						// this object's key value. joinColumn is therefore the child table's
						// column holding the parent key.
						if(join.joinType == JOINTYPE.ONE_TO_ONE){
							field.setAccessible(true);
							field.set(subobject, da.fetchOne(equalsClause(join.joinColumn, TableDA.findPrimaryKeyValue(subobject)), true));
						}else if(join.joinType == JOINTYPE.ONE_TO_MANY){
							field.setAccessible(true);
							field.set(subobject, da.fetch(equalsClause(join.joinColumn, TableDA.findPrimaryKeyValue(subobject)), null, true));
						}else if(join.joinType == JOINTYPE.MANY_TO_MANY && join.mtNJoinTable != null){
							field.setAccessible(true);
						
							String ids ="";
							// The join-table column holding this table's id is picked by comparing
							// <table>_id with COL_ID_1. The resulting id list feeds an IN clause on
							// the joined class's key column.
							if((TABLE_NAME+"_id").compareToIgnoreCase(join.mtNJoinTable.COL_ID_1) == 0)
								ids = join.mtNJoinTable.fetchAllString(join.mtNJoinTable.COL_ID_1, Integer.parseInt(TableDA.findPrimaryKeyValue(subobject)));
							else
								ids = join.mtNJoinTable.fetchAllString(join.mtNJoinTable.COL_ID_2, Integer.parseInt(TableDA.findPrimaryKeyValue(subobject)));
						
							// The key column name is read from a fresh instance of the joined
							// class, and the ids from the link table feed an IN clause on it.
							field.set(subobject, da.fetch(TableDA.findPrimaryKeyName(join.objectClass.getConstructor().newInstance())+" in ("+ids+")", null, true));
						}
					}
				}
			
				result.add(subobject);
			}
			// The transaction is marked successful only when every row has been built; finally
			// always closes the cursor.
			if(!partOfTransaction){
				mDb.setTransactionSuccessful();
			}
		} finally {
			cursor.close();
			if(!partOfTransaction){
				mDb.endTransaction();
				close();
			}
		}
		
		return result; 
	}
	
	public boolean delete(int rowId) throws Exception{
		return delete((long) rowId);
	}

	/**
	 * Builds e.g. "id = '5'", so this overload works only on tables with a column literally named
	 * id.
	 */
	public boolean delete(long rowId) throws Exception{	
		return delete("id = '" + rowId+"'");
	}	
	
	/**
	 * A null where deletes every row. The result is true when at least one row was deleted.
	 */
	public boolean delete(String where) throws Exception{
		if(type == TableClassAnnotation.TABLE_PROCESSING_TYPE.NONE) throw new TableNotCreated("Cannot delete. Object is not assigned to database table.");
		if(sqLiteDS.debugMode) Log.v("TableDA:"+getTABLE_NAME(), where!=null ? where : "ALL");
		openToWrite();
		mDb.beginTransaction();
		
		int ret = mDb.delete(TABLE_NAME, where, null);
		mDb.setTransactionSuccessful();
		mDb.endTransaction();
		
		close();	
		return ret!=0;
	}
	
	/**
	 * Runs one statement through execSQL inside a transaction; execSQL returns no rows, so this is
	 * for statements that change data or schema.
	 */
	public void rawSql(String sql) throws Exception{
		if(type == TableClassAnnotation.TABLE_PROCESSING_TYPE.NONE) throw new TableNotCreated("Cannot fetch. Object is not assigned to database table.");
		if(sqLiteDS.debugMode) Log.v("TableDA:"+getTABLE_NAME(), "rawSql " + sql);
		openToWrite();
		mDb.beginTransaction();
		
		mDb.execSQL(sql);
		
		mDb.setTransactionSuccessful();
		mDb.endTransaction();
		
		close();
	}
	
	 public List<String> fetchTableIndexes() throws Exception {
	    	if(type == TableClassAnnotation.TABLE_PROCESSING_TYPE.NONE) throw new TableNotCreated("Cannot fetch. Object is not assigned to database table.");
			if(sqLiteDS.debugMode) Log.v("TableDA:"+getTABLE_NAME(), "fetch table indexes" );
		
	        openToWrite();
	        mDb.beginTransaction();
	        String selection = "PRAGMA index_info('idx"+"_"+TABLE_NAME+"')";
	        
	        Cursor cursor = mDb.rawQuery(selection, null);
	        mDb.setTransactionSuccessful();
			mDb.endTransaction();
	        
	        List<String> data = new ArrayList<String>();
	        if (cursor != null) {
                try {
                	if (!cursor.moveToFirst()) {
						if(sqLiteDS.debugMode) Log.v("TableDA:"+getTABLE_NAME()," cursor is empty");
					}
                    while (!cursor.isAfterLast()) {
                        for(int i = 0; i<cursor.getColumnCount();i++){
                        	if(sqLiteDS.debugMode) Log.v("TableDA:"+getTABLE_NAME()," "+cursor.getType(i)+" "+cursor.getColumnName(i));
                        }
                        data.add(cursor.getString(cursor.getColumnIndex("name")));
                        cursor.moveToNext();
                    }
                } finally {
                	cursor.close();
                }
            }else{
            	if(sqLiteDS.debugMode) Log.v("TableDA:"+getTABLE_NAME()," cursor is null");
            }
	        
	        close();	
	        return data;
	    }
	 
	/**
	 * Scans the public fields for the first one with PRIMARY_KEY and returns its value as text,
	 * e.g. int id 5 gives "5". String.valueOf turns a null value into "null"; a class without a
	 * key field gives null.
	 */
	public static String findPrimaryKeyValue(Object o) throws IllegalAccessException,IllegalArgumentException {
		for (Field f : o.getClass().getFields()) {
			if(f.isAnnotationPresent(ColumnAnnotation.class)){
				Object value = f.get(o);
				if(TableDA.isFieldPrimaryKey(f)){
					return String.valueOf(value);
				}
			}
		}
		return null;
	}

	/**
	 * sqlEscapeString wraps the value in single quotes and doubles inner quotes, e.g. O'Neil gives
	 * name = 'O''Neil'. A null value becomes the quoted text 'null'.
	 */
	private static String equalsClause(String column, String value) {
		return column + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Returns the annotated column name, not the Java field name, of the first PRIMARY_KEY field;
	 * null when there is none.
	 */
	public static String findPrimaryKeyName(Object o)
			throws IllegalArgumentException {
		for (Field f : o.getClass().getFields()) {
			if (f.isAnnotationPresent(ColumnAnnotation.class)) {
				ColumnAnnotation colannot = f
						.getAnnotation(ColumnAnnotation.class);
				if (TableDA.isFieldPrimaryKey(f)) {
					return colannot.columnName();
				}
			}
		}
		return null;
	}
	 
	/**
	 * True when the field's ColumnAnnotation lists PRIMARY_KEY among its modificators; false for
	 * fields without the annotation.
	 */
	public static boolean isFieldPrimaryKey(Field f){
		if (f.isAnnotationPresent(ColumnAnnotation.class)) {
			ColumnAnnotation colannot = f.getAnnotation(ColumnAnnotation.class);
			MODIFICATORS[] mods = colannot.modificators();
			for (MODIFICATORS mod : mods) {
				if (mod == MODIFICATORS.PRIMARY_KEY) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Same scan as isFieldPrimaryKey, for AUTO_INCREMENT; insert uses it to leave generated keys
	 * to SQLite.
	 */
	public static boolean isFieldAutoIncrement(Field f){
		if (f.isAnnotationPresent(ColumnAnnotation.class)) {
			ColumnAnnotation colannot = f.getAnnotation(ColumnAnnotation.class);
			MODIFICATORS[] mods = colannot.modificators();
			for (MODIFICATORS mod : mods) {
				if (mod == MODIFICATORS.AUTO_INCREMENT) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Same scan for INDEX.
	 */
	public static boolean isFieldIndex(Field f){
		if (f.isAnnotationPresent(ColumnAnnotation.class)) {
			ColumnAnnotation colannot = f.getAnnotation(ColumnAnnotation.class);
			MODIFICATORS[] mods = colannot.modificators();
			for (MODIFICATORS mod : mods) {
				if (mod == MODIFICATORS.INDEX) {
					return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Matches the simple type name ignoring case and caches the result per name, so "long" and
	 * "Long" both give Long, and "boolean" gives Boolean. Names not listed here, such as "float"
	 * or "short", are not cached and return null.
	 */
	public FieldType getFieldType(Field field){
		if(fieldType.containsKey(field.getType().getSimpleName()))
			return fieldType.get(field.getType().getSimpleName());
		else{
			if(field.getType().getSimpleName().compareToIgnoreCase("String") == 0){
				this.fieldType.put(field.getType().getSimpleName(), FieldType.String); 
			}else if(field.getType().getSimpleName().compareToIgnoreCase("int") == 0){
				this.fieldType.put(field.getType().getSimpleName(), FieldType.integer);
			}else if(field.getType().getSimpleName().compareToIgnoreCase("Integer") == 0){
				this.fieldType.put(field.getType().getSimpleName(), FieldType.integer);
			}else if(field.getType().getSimpleName().compareToIgnoreCase("Date") == 0){
				this.fieldType.put(field.getType().getSimpleName(), FieldType.Date);
			}else if(field.getType().getSimpleName().compareToIgnoreCase("Long") == 0){
				this.fieldType.put(field.getType().getSimpleName(), FieldType.Long);
			}else if(field.getType().getSimpleName().compareToIgnoreCase("long") == 0){
				this.fieldType.put(field.getType().getSimpleName(), FieldType.Long);
			}else if(field.getType().getSimpleName().compareToIgnoreCase("Boolean") == 0){
				this.fieldType.put(field.getType().getSimpleName(), FieldType.Boolean);
			}else if(field.getType().getSimpleName().compareToIgnoreCase("Double") == 0){
				this.fieldType.put(field.getType().getSimpleName(), FieldType.Double);
			}
			return this.fieldType.get(field.getType().getSimpleName());
		}
	}

	/**
	 * The conversions insert, update and fetch switch on; integer covers both int and Integer.
	 */
	private enum FieldType{
		String,
		integer,
		Date,
		Long,
		Double,
		Boolean
	}
	
	/**
	 * Looks up the public field named like the column and caches it. Later calls reuse the cached
	 * Field whatever object they pass, so every object must be of the same class.
	 */
	public Field getField(Object object, String column) throws NoSuchFieldException {
		Field field;
		if(columnToField.containsKey(column)){
			field = columnToField.get(column);
		}else{
			field = object.getClass().getField(column);					
			columnToField.put(column, field);
		}
		return field;
	}
	
	public String getTABLE_NAME() {
		return TABLE_NAME;
	}
	
	/**
	 * Per-field relation metadata built by processTableInfo. mtNJoinTable and mtmColumn are set
	 * only for MANY_TO_MANY.
	 */
	private class Join{

		public String joinTable; 
		public String joinColumn;
		public Field field;
		public Class<?> objectClass;
		public MtNJoinTable mtNJoinTable;
		/**
		 * The link-table column, COL_ID_1 or COL_ID_2, that holds this table's ids.
		 */
		public String mtmColumn;
		public JOINTYPE joinType;
		
		
		@Override
		public String toString() {
			return "Join [joinTable=" + joinTable + ", joinColumn="
					+ joinColumn + ", joinType=" + joinType + ", field="
					+ field + ", objectClass=" + objectClass + "]";
		}
	}
	
	private void fillObject(){
		
	}

	public void notifyDataChanged() throws TableNotCreated {
		if(type == TableClassAnnotation.TABLE_PROCESSING_TYPE.NONE) throw new TableNotCreated("Cannot delete. Object is not assigned to database table.");
		if(sqLiteDS.debugMode) Log.v("TableDA:"+getTABLE_NAME(), "notifyDataChanged");
		if(rootClass != null){
			try {
				if(this.isRowCreated()){
					update(equalsClause(findPrimaryKeyName(rootClass), findPrimaryKeyValue(rootClass)), rootClass);
				}else{
					insert(rootClass);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public boolean isRowCreated() throws TableNotCreated {
		if(type == TableClassAnnotation.TABLE_PROCESSING_TYPE.NONE) throw new TableNotCreated("Cannot delete. Object is not assigned to database table.");
		if(sqLiteDS.debugMode) Log.v("TableDA:"+getTABLE_NAME(), "isRowCreated");
		try {
			if(rootClass != null){
				Object data = fetchOne(equalsClause(findPrimaryKeyName(rootClass), TableDA.findPrimaryKeyValue(rootClass)));
				if(data!=null){
					return true;
				}
			}
		} catch (Exception e) {
		e.printStackTrace();
		}
		return false;
	}
}
