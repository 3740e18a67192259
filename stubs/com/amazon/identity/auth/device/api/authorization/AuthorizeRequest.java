// Stand-in for Login with Amazon's AuthorizeRequest (not served): the scopes an authorization asks
// for and the context that gets its result.
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.api.workflow.RequestContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AuthorizeRequest {
    final RequestContext context;
    final List<Scope> scopes = new ArrayList<>();

    private AuthorizeRequest(RequestContext context) {
        this.context = context;
    }

    public static final class Builder {
        private final AuthorizeRequest request;

        public Builder(RequestContext context) {
            request = new AuthorizeRequest(context);
        }

        public Builder addScopes(Scope... scopes) {
            request.scopes.addAll(Arrays.asList(scopes));
            return this;
        }

        public AuthorizeRequest build() {
            return request;
        }
    }
}
