/*
 * Holds one page of catalog works, each built from JSON by Work.create, plus an overall result
 * count that is set separately. addWorksFromPreviousRequest puts earlier works in front of this
 * page so that paged loads accumulate.
 */
package de.tordanix.dzb_app.server.loader.work_loader;

import de.tordanix.dzb_app.data.work.Work;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CatalogQueryResult implements Serializable {

    // Constants
    private static final long serialVersionUID = 1L;

    // Members
    private ArrayList<Work> workList = new ArrayList<>();
    private int overallNumberOfResults = 0;

    // Methods: Works
    public ArrayList<Work> getWorkList() {
        return this.workList;
    }

    public void addWork(JSONObject workJsonObject) throws JSONException {
        // Add the work object
        this.workList.add(Work.create(workJsonObject));
    }

    public void addWorksFromPreviousRequest(ArrayList<Work> workList) {
        // Earlier works come first: previous [w1, w2] plus this page [w3] gives [w1, w2, w3]. The
        // passed list is changed in place and becomes this object's list.
        workList.addAll(this.workList);
        this.workList = workList;
    }

    // Methods: Query Result
    public int getOverallNumberOfResults() {
        return this.overallNumberOfResults;
    }

    public void setOverallNumberOfResults(int overallNumberOfResults) {
        this.overallNumberOfResults = overallNumberOfResults;
    }
}
