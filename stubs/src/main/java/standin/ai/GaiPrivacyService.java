// Stand-in: the platform's AI privacy service: whether the current user agreed to the user
// agreement, as the agreement form (gai_privacy_agreement, standin.ai.PrivacyAgreementPlugin) stored it.
package standin.ai;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class GaiPrivacyService {

	public Boolean isUserAgree() {
		return QueryServiceHelper.exists("gai_privacy_record", new QFilter[] {
				new QFilter("user", "=", RequestContext.get().getCurrUserId()), new QFilter("type", "=", "userAgreement") });
	}
}
