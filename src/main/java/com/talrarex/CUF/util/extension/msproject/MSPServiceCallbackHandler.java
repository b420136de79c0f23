package com.talrarex.CUF.util.extension.msproject;

/**
 *  MSPServiceCallbackHandler Callback class, Users can extend this class and implement
 *  their own receiveResult and receiveError methods.
 */
public abstract class MSPServiceCallbackHandler {


    /**
     * Set only by the constructors. It is null when the no-argument constructor is used.
     */
    protected Object clientData;

    /**
     * User can pass in any object that needs to be accessed once the NonBlocking
     * Web service call is finished and appropriate method of this CallBack is called.
     * @param clientData Object mechanism by which the user can pass in user data
     * that will be avilable at the time this callback is called.
     */
    public MSPServiceCallbackHandler(Object clientData){
        this.clientData = clientData;
    }

    /**
     * Please use this constructor if you don't want to set any clientData
     */
    public MSPServiceCallbackHandler(){
        this.clientData = null;
    }

    /**
     * Get the client data
     */

     public Object getClientData() {
        // Returns the object given at construction, or null if none was given.
        return clientData;
     }

        
           /**
            * call back method for createProject method
            * override this method for handling normal response from createProject operation
            */
           public void receiveResultcreateProject(
                    MSPServiceStub.CreateProjectResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from createProject operation
           */
            public  void receiveErrorcreateProject(java.lang.Exception e) {
            }
                


}
