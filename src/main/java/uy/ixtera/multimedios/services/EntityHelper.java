/*
 * Defines how a map of string parameters plus a charset name becomes an HTTP request body, with
 * failures reported as IllegalEntityException.
 */
package uy.ixtera.multimedios.services;

import java.util.Map;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * Helper de entidades
 *
 */
public interface EntityHelper {
	

	public AbstractHttpEntity createEntity(Map<String,String> params,String encoding) throws IllegalEntityException ;
}
