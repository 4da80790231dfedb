/*
 * Contract for producers of recommended question lists built from a string parameter map.
 */
package kd.bos.gptas.qa.recommend;

import java.util.List;
import java.util.Map;

public interface RecommendQAService {

	List<String> generateRecoAnswer(Map<String,String> paramMap);
}
