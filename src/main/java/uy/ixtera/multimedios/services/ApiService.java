/*
 * Gives one static entry point per backend operation. Each method builds an action object, either
 * directly from its arguments or by calling create() on a Builder the caller has already filled
 * in. It then calls the action's get with a fixed string tag and the caller's Callback, which is
 * typed to the matching result class. The class holds no state beyond the tag constants, so its
 * methods can be called in any order.
 */
package uy.ixtera.multimedios.services;

import uy.ixtera.multimedios.services.actions.CheckTicketAction;
import uy.ixtera.multimedios.services.actions.CheckTicketResult;
import uy.ixtera.multimedios.services.actions.GetAppVersionAction;
import uy.ixtera.multimedios.services.actions.GetAppVersionResult;
import uy.ixtera.multimedios.services.actions.GetInitAction;
import uy.ixtera.multimedios.services.actions.GetInitResult;
import uy.ixtera.multimedios.services.actions.GetMinutosBolsaAction;
import uy.ixtera.multimedios.services.actions.GetMinutosBolsaResult;
import uy.ixtera.multimedios.services.actions.GetPlazasAction;
import uy.ixtera.multimedios.services.actions.GetPlazasResult;
import uy.ixtera.multimedios.services.actions.GetPriceAction;
import uy.ixtera.multimedios.services.actions.GetPriceResult;
import uy.ixtera.multimedios.services.actions.SolicitarEstacionamientoAction;
import uy.ixtera.multimedios.services.actions.SolicitarEstacionamientoResult;
import uy.ixtera.multimedios.services.actions.SuciveConsultarPatenteAction;
import uy.ixtera.multimedios.services.actions.SuciveConsultarPatenteResult;
import uy.ixtera.multimedios.services.actions.ValidateCodeAction;
import uy.ixtera.multimedios.services.actions.ValidateCodeResult;
import uy.ixtera.multimedios.services.actions.ValidateNumberAction;
import uy.ixtera.multimedios.services.actions.ValidateNumberResult;

public class ApiService {
	/**
	 * Tag strings passed to an action's get; QUERY_TICKET and REQUEST_TICKET hold the same text.
	 */
	public static final String TICKETS_HISTORY = "HISTORY_TICKET";
    public static final String LOGIN = "LOGIN";
    public static final String PUSH_REGISTER = "PUSH_REGISTER";
    public static final String GET_PRICE = "GET_PRICE";
    /**
     * Aliases GET_PRICE, so getPrice and getPlazas pass an identical tag string to get.
     */
    public static final String GET_PLAZAS = GET_PRICE;
    public static final String REQUEST_SUCIVE = "REQUEST_SUCIVE";
    public static final String QUERY_TICKET = "REQUEST_TICKET";
    public static final String VALIDATE_PIN = "VALIDATE_PIN";
    public static final String VALIDATE_NUMBER = "VALIDATE_NUMBER";
    public static final String REQUEST_TICKET = "REQUEST_TICKET";

	private static final String GET_FULL_BILLING_BLOCK = "GET_FULL_BILLING_BLOCK";

	/**
	 * The json string and device id go unchanged into the action's constructor; nothing is parsed
	 * or checked here.
	 */
	public static void validateNumber(String json,String deviceID,Callback<ValidateNumberResult> callback) {
		ValidateNumberAction action = new ValidateNumberAction(json, deviceID);
		action.get(VALIDATE_NUMBER,callback);
	}

	/**
	 * The pin travels as an int together with the number string and device id that identify the
	 * device.
	 */
	public static void validatePin(String numberCountryString,String deviceID, int pin, Callback<ValidateCodeResult> cb) {	

		ValidateCodeAction action = new ValidateCodeAction(numberCountryString, deviceID,pin);
		action.get(VALIDATE_PIN,cb);
		
	}	
	
	
	/**
	 * create() is called here, so every Builder field must be set before this call; later changes
	 * to the Builder do not reach this request.
	 */
	public static void requestTicket(SolicitarEstacionamientoAction.Builder actionBuilder,Callback<SolicitarEstacionamientoResult> callback) {
		SolicitarEstacionamientoAction action = actionBuilder.create();
		action.get(REQUEST_TICKET,callback);
	}
	
	/**
	 * Builds a CheckTicketAction but sends it with the REQUEST_TICKET tag, the same tag
	 * requestTicket uses.
	 */
	public static void checkTicket( CheckTicketAction.Builder actionBuilder,Callback<CheckTicketResult> callback) {
		CheckTicketAction action = actionBuilder.create();
		action.get(REQUEST_TICKET,callback);
	}	
	
	public static void getPrice(String deviceID,Callback<GetPriceResult> callback) {
		GetPriceAction action = new GetPriceAction(deviceID);
		action.get(GET_PRICE,callback);
	}


    public static void requestSucive(SuciveConsultarPatenteAction.Builder actionBuilder,Callback<SuciveConsultarPatenteResult> callback) {
        SuciveConsultarPatenteAction action = actionBuilder.create();
        action.get(REQUEST_SUCIVE,callback);
    }

	/**
	 * Takes no device id; the action is built with its no-argument constructor.
	 */
	public static void getPlazas(Callback<GetPlazasResult> callback) {
		GetPlazasAction action = new GetPlazasAction();
		action.get(GET_PLAZAS, callback);
	}
	
	/**
	 * Private tags used only by the methods below.
	 */
	private static final String TAG_INIT_MSG = "INIT_MSG";
    private static final String TAG_APP_VERSION = "GET_APP_VERSION";
	public static void getInitMsg(Callback<GetInitResult> callback) {
		GetInitAction action = new GetInitAction();
		action.get(TAG_INIT_MSG,callback);
	}

	public static void checkAppVersion(GetAppVersionAction.Builder actionBuilder,Callback<GetAppVersionResult> callback){
        GetAppVersionAction action = actionBuilder.create();
        action.get(TAG_APP_VERSION, callback);
    }

    public static void getMinutosBolsa(String deviceID,Callback<GetMinutosBolsaResult> callback) {
        GetMinutosBolsaAction action = new GetMinutosBolsaAction(deviceID);
        action.get(TAG_APP_VERSION,callback);
    }

}
