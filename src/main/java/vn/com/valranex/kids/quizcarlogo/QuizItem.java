/*
 * Holds one quiz item: a drawable id, lists of accepted names for each language, and the name
 * currently asked about. The loader fills the names, shuffleListObjects sets question, and
 * IsCorrect checks whether question is one of the names.
 */
package vn.com.valranex.kids.quizcarlogo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;

public class QuizItem {
    
    static final String LANG_EN = "en";
    static final String LANG_ENGLISH = "English";
    static final String OBJECT_ID = "id";
    
    String imageResourceName;
    int imageId;
    Hashtable<String,ArrayList<String>> objectNames = new Hashtable<String,ArrayList<String>>();
    String question;
    private static final Random random = new Random();
    
    public void addObjectName(String languageName, String value ){
        ArrayList<String> list = new ArrayList<String>();
        // Splits on ; or , and drops blank pieces, so "A; B,,C " gives [A, B, C]; calling this
        // again for the same language replaces the list.
        String[] objNames = value.split("[;,]");
        for(int i=0;i<objNames.length;i++) {
        	objNames[i] = objNames[i].trim();
        	if( objNames[i].length() > 0 ) {
        		list.add(objNames[i]);
        	}
        }
        objectNames.put(languageName,list);
    }
    
    public String getObjectName(String languageName){
    	if (objectNames.get(languageName) == null) {
    		return null;
    	}
    	
    	String result = "";
    	// Picks uniformly at random; the list must be non-empty, because nextInt(0) throws.
    	int pos = random.nextInt(objectNames.get(languageName).size());
    	result = objectNames.get(languageName).get(pos);
        return result;
    }    
    public boolean IsCorrect(String languageName) {
    	return objectNames.get(languageName).contains(question);
    }
}
