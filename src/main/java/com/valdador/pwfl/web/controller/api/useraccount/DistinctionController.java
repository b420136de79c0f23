/*
 * Stores, reads, changes and deletes variable distinctions through VariableDistinguishDB. Add and
 * change copy the DistinctionDto fields onto a VariableDistinguishTable and serialize the
 * conditions with Jackson into the variable value text before saving. Reads go through
 * DistinctionUtil, which rebuilds the dto from the stored row. Add and change log JSON failures
 * and still reply with an empty JsonMessage. A failed read instead ends in an exception.
 */
package com.valdador.pwfl.web.controller.api.useraccount;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.talrarex.database.variableDistinguish.VariableDistinguishDB;
import com.talrarex.database.variableDistinguish.VariableDistinguishTable;
import com.valdador.pwfl.web.dto.useraccount.DistinctionDto;
import com.valdador.pwfl.web.support.distinction.DistinctionUtil;
import com.valdador.pwfl.web.util.JsonMessage;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/distinction")
public class DistinctionController {

	private Logger log = Logger.getLogger(DistinctionController.class);
	/**
	 * One mapper serves all requests and is used here only to build writers.
	 */
	private ObjectMapper mapper = new ObjectMapper();
	
	@ResponseBody
	@RequestMapping(value="add", method = RequestMethod.POST)
	public JsonMessage addDistinction(@RequestBody DistinctionDto data) {
		
		try {
			VariableDistinguishTable distinction = new VariableDistinguishTable();
			// The table keeps the view id as text, so the dto's value is converted with
			// String.valueOf.
			distinction.setViewId(String.valueOf(data.getViewId()));
			distinction.setVariableId(data.getVariableId());
			distinction.setVariableName(data.getVariableName());
			distinction.setImagePath(data.getImagePath());
			distinction.setVariableViewType(data.getDisplayType());
			distinction.setVariableFormat(data.getDisplayFormat());
			distinction.setColor(data.getColor());
			
			ObjectWriter ow = mapper.writer();
			// The conditions are kept as one JSON string, so a list of two conditions is stored as
			// "[{...},{...}]" and must be parsed again on read.
			String conditions = ow.writeValueAsString(data.getConditions());
			distinction.setVariableValue(conditions);
			
			// The row is saved only if serialization succeeded; on failure nothing is stored, yet
			// the reply matches a success.
			VariableDistinguishDB.addVariableDistinguish(distinction);
		} catch (JsonProcessingException e) {
			log.error(e.getMessage(), e);
		}
		return new JsonMessage();
	}
	
	@ResponseBody
	@RequestMapping(value="/{distinctionId}", method = RequestMethod.GET)
	public DistinctionDto getDistinction(@PathVariable Long distinctionId) {
		try {
			// The catches go from most to least specific because both Jackson exceptions are
			// IOExceptions, and Java rejects a subclass catch placed after its superclass.
			return DistinctionUtil.getDistinction(distinctionId);
		} catch (JsonParseException e) {
			log.error(e.getMessage(), e);
		} catch (JsonMappingException e) {
			log.error(e.getMessage(), e);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
		// Reached only after a caught read error, so the client gets an exception naming the id
		// rather than an empty body.
		throw new IllegalStateException("Stored distinction data cannot be read: " + distinctionId);
	}
	
	@ResponseBody
	@RequestMapping(value="change/{distinctionId}", method = RequestMethod.POST)
	public JsonMessage changeDistinction(@PathVariable Long distinctionId, @RequestBody DistinctionDto data) {
		try {
			// The existing row is loaded so that its identity is kept while every field that add
			// sets is overwritten.
			VariableDistinguishTable distinction = VariableDistinguishDB.getVariablesDistinguishById(distinctionId);
			distinction.setViewId(String.valueOf(data.getViewId()));
			distinction.setVariableId(data.getVariableId());
			distinction.setVariableName(data.getVariableName());
			distinction.setImagePath(data.getImagePath());
			distinction.setVariableViewType(data.getDisplayType());
			distinction.setVariableFormat(data.getDisplayFormat());
			distinction.setColor(data.getColor());
			
			ObjectWriter ow = mapper.writer();
			String conditions = ow.writeValueAsString(data.getConditions());
			distinction.setVariableValue(conditions);
			// The update is written only after the conditions serialize; an exception before this
			// leaves the stored row unchanged.
			VariableDistinguishDB.changeVariableDistinguish(distinction);
			
			return new JsonMessage();
		} catch (JsonParseException e) {
			log.error(e.getMessage(), e);
		} catch (JsonMappingException e) {
			log.error(e.getMessage(), e);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		}
		// Reached only after a logged failure, and it gives the same empty reply as success.
		return new JsonMessage();
	}
	
	@ResponseBody
	@RequestMapping(value="/{distinctionId}", method = RequestMethod.DELETE)
	public void deleteDistinction(@PathVariable Long distinctionId) {
		// The delete takes the loaded entity rather than the id, so the row is fetched first.
		VariableDistinguishTable distinction = VariableDistinguishDB.getVariablesDistinguishById(distinctionId);
		VariableDistinguishDB.deleteVariableDistinguish(distinction);
	}
}
