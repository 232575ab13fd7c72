/*
 * Checks a new solution relation before the inherited pre-processing. The related solution id
 * comes from the relationid object in the new bean and the parent solution id from the request's
 * navigation info. On add it rejects, with 4001, a self relation, an existing relation from parent
 * to input, or either solution in Expired status. Missing ids give 4012, and the parent
 * validateAndPreProcess runs only after these checks pass.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Validator for solution relations
 *
 */
public class SolutionRelationValidator extends DefaultEntityValidator {

	private static Logger logger = Logger.getLogger(SolutionRelationValidator.class.getName());
	
	/**
	 * Creates the validator for the given entity
	 * @param entity the entity
	 */
	public SolutionRelationValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void validateAndPreProcess(final EntityBeanObject oldBean, final EntityBeanObject newBean) throws Exception {

		// The request is read from APIContext, so this must run inside an API request whose
		// navigation info carries the parent id.
		final APIRequest apiRequest = APIContext.getAPIRequest();
		if (newBean.getJSONObject("relationid") != null) {
			final Long inputID = newBean.getJSONObject("relationid").getLong("id");
			final Long parentID = apiRequest.navigationInfo.getParentId();
			// Both ids are required for every operation, but the relation checks below apply only
			// to ADD; other operations go straight to the parent.
			if (inputID != null && parentID != null) {
				if ((apiRequest.operation.name()).equals("ADD")) {
					// A solution cannot be related to itself.
					if (inputID.equals(parentID)) {
						logger.log(Level.INFO, "Invalid Input");
						throw new SDPAPIException(4001);
					} else {
						// The expired status id is looked up by its name before the query is
						// built.
						Long expiredStatus = SolutionDetailsUtil.getInstance().getSolutionStatusId("Expired");
						SelectQuery sq = new SelectQueryImpl(Table.getTable("Solution"));
						// The join links each solution to its relation rows by SOLUTIONID.
						Join join = new Join("Solution", "Solution_Relations", new String[] { "SOLUTIONID" }, new String[] { "SOLUTIONID" }, 1);
						sq.addJoin(join);
						Criteria crit1 = new Criteria(new Column("Solution_Relations", "SOLUTIONID"), parentID, QueryConstants.EQUAL);
						Criteria crit2 = new Criteria(new Column("Solution_Relations", "RELATIONID"), inputID, QueryConstants.EQUAL);
						Criteria c1 = crit1.and(crit2);
						Criteria crit3 = new Criteria(new Column("Solution", "SOLUTIONID"), parentID, QueryConstants.EQUAL);
						Criteria crit4 = new Criteria(new Column("Solution", "STATUSID"), expiredStatus, QueryConstants.EQUAL);
						Criteria c2 = crit3.and(crit4);
						Criteria crit5 = new Criteria(new Column("Solution", "SOLUTIONID"), inputID, QueryConstants.EQUAL);
						Criteria crit6 = new Criteria(new Column("Solution", "STATUSID"), expiredStatus, QueryConstants.EQUAL);
						Criteria c3 = crit5.and(crit6);
						// A row matches if the pair is already related, the parent is expired or
						// the input solution is expired. For parent 12 and input 15, a relation
						// row 12→15 or either solution in Expired status rejects the add; a row
						// stored only as 15→12 is not matched.
						Criteria criteria = c1.or(c2).or(c3);
						sq.setCriteria(criteria);
						ArrayList colList = new ArrayList();
						colList.add(new Column("Solution", "SOLUTIONID"));
						colList.add(new Column("Solution", "STATUSID"));
						colList.add(new Column("Solution_Relations", "RELATIONID"));
						colList.add(new Column("Solution_Relations", "SOLUTIONID"));
						sq.addSelectColumns(colList);
						DataObject dao = ResourcesUtil.getInstance().get(sq);

						// Any returned row means one of the three conditions holds.
						if (!dao.isEmpty()) {
							logger.log(Level.INFO, "Invalid Input");
							throw new SDPAPIException(4001);
						}
					}
				}
			} else {
				logger.log(Level.INFO, "Solution ID is null");
				throw new SDPAPIException(4012, "SolutionID");
			}
		} else {
			logger.log(Level.INFO, "Relation ID is null");
			throw new SDPAPIException(4012, "RelationID");
		}
		// Every failure path above throws first, so inherited pre-processing runs only for
		// requests that passed all checks.
		super.validateAndPreProcess(oldBean, newBean);

	}
}
