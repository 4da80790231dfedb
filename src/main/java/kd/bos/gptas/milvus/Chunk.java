/*
 * Holds one text chunk on its way into and out of the vector store: its id, owning repository and
 * embedding vector, the text and corpus details filled in after a search or query, a score, and a
 * failure message that MilvusInsertThread sets when an insert throws.
 */
package kd.bos.gptas.milvus;

import java.util.Collections;
import java.util.List;

public class Chunk {
    /**
     * Starts as an immutable empty list, so a chunk built without a vector reports size 0;
     * setVector can still store null, which toString allows for.
     */
    private List<Float> vector = Collections.emptyList();
    private long id;

    private long repositoryId;
    private String chunk;
    private String codeDesc;
    /**
     * Boxed so that, with KNLLength, it stays null unless set, for example when the KM text fill
     * finds no corpus row for this chunk.
     */
    private Long KNLId;
    private Long KNLLength;
    private String groupNumber;

    private float scores;

    private String failMsg;
    public String getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }
    public List<Float> getVector() {
        return vector;
    }

    public void setVector(List<Float> vector) {
        this.vector = vector;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(long repositoryId) {
        this.repositoryId = repositoryId;
    }

    public String getChunk() {
        return chunk;
    }

    public void setChunk(String chunk) {
        this.chunk = chunk;
    }

    @Override
    public String toString() {
        // Example: id 5 in repository 9, with no vector or text set, prints "5 9 vector size:0
        // chunk:null".
        return getId()+" "+ getRepositoryId()+" vector size:"+(vector==null?0:vector.size()) +" chunk:"+chunk;
    }

    public float getScores() {
        return scores;
    }

    public void setScores(float scores) {
        this.scores = scores;
    }

    public String getFailMsg() {
        return failMsg;
    }

    public void setFailMsg(String failMsg) {
        this.failMsg = failMsg;
    }

    public void setCodeDesc(String codeDesc) {
        this.codeDesc = codeDesc;
    }

    public String getCodeDesc() {
        return codeDesc;
    }
    public void setKNLId(Long KNLId) {
        this.KNLId = KNLId;
    }
    public Long getKNLId() {
        return KNLId;
    }

    public void setKNLLength(Long KNLLength) {
        this.KNLLength = KNLLength;
    }
    public Long getKNLLength() {
        return KNLLength;
    }
}
