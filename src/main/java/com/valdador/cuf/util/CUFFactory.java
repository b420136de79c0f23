/*
 * Static accessors that hand out the document, structure, user, role, process and verification
 * helpers by looking each one up by class through SpringContext.getBean. They let code that is not
 * injected reach these beans.
 */
package com.valdador.cuf.util;

import com.valdador.cuf.administartion.structure.OrganizationalUnitHelper;
import com.valdador.cuf.administartion.structure.PositionHelper;
import com.valdador.cuf.administartion.structure.RoleHelper;
import com.valdador.cuf.administartion.user.UserHelper;
import com.valdador.cuf.archive.ProcessDocumentHelper;
import com.valdador.cuf.archive.verification.DocumentVerifier;
import com.valdador.cuf.workflow.process.ProcessHelper;
import com.valdador.pwfl.util.SpringContext;

/**
 * The class keeps no fields, so whatever instance a caller gets back comes entirely from the
 * context lookup. Each method is a single delegation, and adding a helper means adding one more
 * method of the same shape.
 */
public class CUFFactory {

    public static ProcessDocumentHelper getProcessDocumentHelper(){
        return SpringContext.getBean( ProcessDocumentHelper.class );
    }

    public  static OrganizationalUnitHelper getOrganizationalUnitHelper(){
        return SpringContext.getBean( OrganizationalUnitHelper.class );
    }

    public static PositionHelper getPositionHelper(){
        return SpringContext.getBean( PositionHelper.class );
    }

    public static UserHelper getUserHelper(){
        return SpringContext.getBean( UserHelper.class );
    }

    public static RoleHelper getRoleHelper(){
        return SpringContext.getBean( RoleHelper.class );
    }

    public static ProcessHelper getProcessHelper(){
        return SpringContext.getBean( ProcessHelper.class );
    }

    public static DocumentVerifier getDocumentVerifier(){
        return SpringContext.getBean( DocumentVerifier.class );
    }
}
