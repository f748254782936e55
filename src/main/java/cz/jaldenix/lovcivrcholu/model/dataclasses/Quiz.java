/*
 * Holds one quiz result, mapped to the Quiz table with ID as primary key: a user ID, a quiz type,
 * good and bad answer counts and a date string. Objects come from the result constructor, the
 * full-row constructor, the copy constructor or Gson. They go back out as JSON through
 * toJsonString.
 */
package cz.jaldenix.lovcivrcholu.model.dataclasses;

import com.google.gson.Gson;

import cz.jaldenix.bulbsqlite.annotations.ColumnAnnotation;
import cz.jaldenix.bulbsqlite.annotations.TableClassAnnotation;

import org.json.JSONObject;

@TableClassAnnotation(processingType = TableClassAnnotation.TABLE_PROCESSING_TYPE.ANNOTATONS, tableName = Quiz.TABLENAME)

public class Quiz {
    public static final String TABLENAME = "Quiz";
    @ColumnAnnotation(columnName = "ID", dataType = ColumnAnnotation.DataType.LONG, modificators = ColumnAnnotation.MODIFICATORS.PRIMARY_KEY)
    public long id;
    @ColumnAnnotation(columnName = "REV", dataType = ColumnAnnotation.DataType.INTEGER, modificators = {})
    public int rev;
    @ColumnAnnotation(columnName = "userID", dataType = ColumnAnnotation.DataType.LONG, modificators = {})
    public long userID;
    @ColumnAnnotation(columnName = "quizType", dataType = ColumnAnnotation.DataType.STRING, modificators = {})
    public String quizType;
    @ColumnAnnotation(columnName = "good", dataType = ColumnAnnotation.DataType.INTEGER, modificators = {})
    public int good;
    @ColumnAnnotation(columnName = "bad", dataType = ColumnAnnotation.DataType.INTEGER, modificators = {})
    public int bad;

    @ColumnAnnotation(columnName = "date", dataType = ColumnAnnotation.DataType.STRING, modificators = {})
    public String date;

    /**
     * id and rev are left at 0, so a new result has no key until one is assigned.
     */
    public Quiz(long userID, String quizType, int goodCount, int badCount, String date) {
        this.userID = userID;
        this.quizType = quizType;
        good = goodCount;
        bad = badCount;
        this.date = date;
    }


    public Quiz(long id, int rev, long userID, String quizType, int good, int bad, String date) {
        this.id = id;
        this.rev = rev;
        this.userID = userID;
        this.quizType = quizType;
        this.good = good;
        this.bad = bad;
        this.date = date;
    }


    /**
     * Copies all seven fields. The two Strings become shared references, which has no effect on
     * either copy because String is immutable.
     */
    public Quiz(Quiz quiz) {
        this.id = quiz.id;
        this.rev = quiz.rev;
        this.userID = quiz.userID;
        this.quizType = quiz.quizType;
        this.good = quiz.good;
        this.bad = quiz.bad;
        this.date = quiz.date;
    }

    public String toJsonString() {
        return new Gson().toJson(this);
    }

    /**
     * Quiz has no no-argument constructor, so Gson builds the object without running any
     * constructor. Fields missing from the JSON stay 0 or null.
     */
    public static Quiz fromJson(JSONObject obj) {
        return new Gson().fromJson(obj.toString(), Quiz.class);
    }


}
