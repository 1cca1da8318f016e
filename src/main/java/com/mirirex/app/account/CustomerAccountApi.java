/*
 * Sends Customer Account GraphQL queries and mutations for the signed-in customer: profile, orders
 * and addresses, plus address and name changes. Every public method builds a query string and a
 * variables object and hands them to run, which takes its access token and endpoint from the
 * shared CustomerAccountAuth, posts the request and returns the response's data object. Failures
 * surface as AccountException with a Failure kind: THROTTLED for HTTP 429 or a throttled cost
 * error, SESSION_EXPIRED after a second 401, USER_ERRORS for mutation userErrors, and SERVER
 * otherwise. Read methods return empty arrays or null for missing fields, while write methods
 * throw.
 */
package com.mirirex.app.account;

import android.content.Context;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Customer Account GraphQL client — read the profile / history, and write
 * addresses.
 */
public final class CustomerAccountApi {
    /**
     * One auth instance per API object; run reads its token, endpoint and token store, and auth()
     * exposes that same instance to callers.
     */
    private final CustomerAccountAuth auth;

    public CustomerAccountApi(Context context) {
        this.auth = new CustomerAccountAuth(context);
    }

    public CustomerAccountAuth auth() {
        return auth;
    }

    // ==========================================================================
    //  Reads
    // ==========================================================================

    private static final String ADDRESS_FIELDS =
        "id firstName lastName address1 address2 city zoneCode countryCode zip phoneNumber";

    public JSONObject customer() throws CustomerAccountAuth.AccountException {
        // The default address uses the same field set as the address queries, so every address
        // object has one shape.
        String q = "query MirirexCustomer { customer { id firstName lastName"
            + " emailAddress { emailAddress } phoneNumber { phoneNumber }"
            + " defaultAddress { " + ADDRESS_FIELDS + " } } }";
        JSONObject data = run(q, new JSONObject(), false);
        // Null when the response has no customer object.
        return data.optJSONObject("customer");
    }

    public JSONArray orders(int first) throws CustomerAccountAuth.AccountException {
        // Newest orders first by processing time, each with at most five line items.
        String q = "query MirirexOrders($first: Int!) { customer { orders(first: $first,"
            + " sortKey: PROCESSED_AT, reverse: true) { nodes { id name processedAt"
            + " financialStatus fulfillmentStatus totalPrice { amount currencyCode }"
            + " lineItems(first: 5) { nodes { title quantity image { url } } } } } } }";
        JSONObject vars = new JSONObject();
        try { vars.put("first", first); } catch (Exception ignored) {}
        JSONObject data = run(q, vars, false);
        return nodes(data, "orders");
    }

    public JSONArray addresses(int first) throws CustomerAccountAuth.AccountException {
        String q = "query MirirexAddresses($first: Int!) { customer { addresses(first: $first)"
            + " { nodes { " + ADDRESS_FIELDS + " } } } }";
        JSONObject vars = new JSONObject();
        try { vars.put("first", first); } catch (Exception ignored) {}
        JSONObject data = run(q, vars, false);
        return nodes(data, "addresses");
    }

    /**
     * Walks data.customer.<field>.nodes; a missing level at any step yields a new empty array, so
     * callers never get null.
     */
    private static JSONArray nodes(JSONObject data, String field) {
        JSONObject customer = data == null ? null : data.optJSONObject("customer");
        JSONObject conn = customer == null ? null : customer.optJSONObject(field);
        JSONArray nodes = conn == null ? null : conn.optJSONArray("nodes");
        return nodes == null ? new JSONArray() : nodes;
    }

    // ==========================================================================
    //  Address writes — surface structured userErrors
    // ==========================================================================

    public JSONObject createAddress(Map<String, String> address, boolean isDefault)
            throws CustomerAccountAuth.AccountException {
        String m = "mutation MirirexAddressCreate($address: CustomerAddressInput!, $defaultAddress: Boolean)"
            + " { customerAddressCreate(address: $address, defaultAddress: $defaultAddress)"
            + " { customerAddress { " + ADDRESS_FIELDS + " } userErrors { field message code } } }";
        JSONObject vars = new JSONObject();
        try {
            // The map's keys and values are sent unchanged as the CustomerAddressInput fields.
            vars.put("address", new JSONObject(address));
            // isDefault is always sent, so false is passed explicitly rather than omitted.
            vars.put("defaultAddress", isDefault);
        } catch (Exception ignored) {}
        JSONObject data = run(m, vars, false);
        // unwrapAddress turns userErrors into USER_ERRORS and a missing address into SERVER.
        return unwrapAddress(data.optJSONObject("customerAddressCreate"));
    }

    public JSONObject updateAddress(String addressId, Map<String, String> address, boolean isDefault)
            throws CustomerAccountAuth.AccountException {
        String m = "mutation MirirexAddressUpdate($addressId: ID!, $address: CustomerAddressInput!,"
            + " $defaultAddress: Boolean)"
            + " { customerAddressUpdate(addressId: $addressId, address: $address,"
            + " defaultAddress: $defaultAddress)"
            + " { customerAddress { " + ADDRESS_FIELDS + " } userErrors { field message code } } }";
        JSONObject vars = new JSONObject();
        try {
            vars.put("addressId", addressId);
            vars.put("address", new JSONObject(address));
            vars.put("defaultAddress", isDefault);
        } catch (Exception ignored) {}
        JSONObject data = run(m, vars, false);
        return unwrapAddress(data.optJSONObject("customerAddressUpdate"));
    }

    public void deleteAddress(String addressId) throws CustomerAccountAuth.AccountException {
        String m = "mutation MirirexAddressDelete($addressId: ID!)"
            + " { customerAddressDelete(addressId: $addressId)"
            + " { deletedAddressId userErrors { field message code } } }";
        JSONObject vars = new JSONObject();
        try { vars.put("addressId", addressId); } catch (Exception ignored) {}
        JSONObject data = run(m, vars, false);
        // Success returns nothing; the selected deletedAddressId is not read, and only userErrors
        // cause an exception.
        throwIfUserErrors(data.optJSONObject("customerAddressDelete"));
    }

    public JSONObject updateProfile(String firstName, String lastName)
            throws CustomerAccountAuth.AccountException {
        JSONObject input = new JSONObject();
        JSONObject vars = new JSONObject();
        try {
            // Null names are left out of the input; with both null, the mutation is sent with an
            // empty input object.
            if (firstName != null) input.put("firstName", firstName);
            if (lastName != null) input.put("lastName", lastName);
            vars.put("input", input);
        } catch (Exception ignored) {}
        String m = "mutation MirirexCustomerUpdate($input: CustomerUpdateInput!)"
            + " { customerUpdate(input: $input)"
            + " { customer { id firstName lastName emailAddress { emailAddress }"
            + " phoneNumber { phoneNumber } defaultAddress { " + ADDRESS_FIELDS + " } }"
            + " userErrors { field message code } } }";
        JSONObject data = run(m, vars, false);
        JSONObject payload = data.optJSONObject("customerUpdate");
        throwIfUserErrors(payload);
        // Null when the payload or its customer is missing; throwIfUserErrors does not throw for a
        // null payload.
        return payload == null ? null : payload.optJSONObject("customer");
    }

    private static void throwIfUserErrors(JSONObject payload) throws CustomerAccountAuth.AccountException {
        JSONArray errors = payload == null ? null : payload.optJSONArray("userErrors");
        if (errors != null && errors.length() > 0) {
            // Messages are joined with newlines in server order, and an entry that is not an
            // object adds an empty segment; for errors [{message:"A"},{message:"B"}] the exception
            // text is "A\nB".
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < errors.length(); i++) {
                if (i > 0) sb.append('\n');
                sb.append(errors.optJSONObject(i) == null ? "" : errors.optJSONObject(i).optString("message"));
            }
            throw new CustomerAccountAuth.AccountException(CustomerAccountAuth.Failure.USER_ERRORS, sb.toString());
        }
    }

    private static JSONObject unwrapAddress(JSONObject payload) throws CustomerAccountAuth.AccountException {
        throwIfUserErrors(payload);
        JSONObject address = payload == null ? null : payload.optJSONObject("customerAddress");
        // A payload with no userErrors and no address, including a null payload, is reported as
        // SERVER.
        if (address == null) {
            throw new CustomerAccountAuth.AccountException(CustomerAccountAuth.Failure.SERVER, "address empty");
        }
        return address;
    }

    // ==========================================================================
    //  GraphQL POST — one refresh retry on 401
    // ==========================================================================

    private JSONObject run(String query, JSONObject variables, boolean retried)
            throws CustomerAccountAuth.AccountException {
        // The token is fetched again on each recursive attempt, so the retry picks up the changes
        // made to the store below.
        String token = auth.validAccessToken();
        String graphql = auth.discover().graphql;
        String body;
        try {
            // Query and variables are wrapped in the GraphQL JSON body shape {query, variables}.
            body = new JSONObject().put("query", query).put("variables", variables).toString();
        } catch (Exception e) {
            throw new CustomerAccountAuth.AccountException(CustomerAccountAuth.Failure.SERVER, "encode");
        }

        CustomerAccountAuth.Response r =
            CustomerAccountAuth.http("POST", graphql, body, "application/json", token);

        // A 429 fails at once without a retry; the response's retryAfter travels in the exception
        // for the caller.
        if (r.status == 429) {
            throw new CustomerAccountAuth.AccountException(
                CustomerAccountAuth.Failure.THROTTLED, "graphql 429", r.retryAfter);
        }
        if (r.status == 401) {
            if (!retried) {
                AccountTokenStore.Tokens t = auth.store().loadTokens();
                if (t != null) {
                    // Setting expiresAtMs to 0 and saving marks the stored tokens expired, so
                    // validAccessToken on the retried call sees expiry 0 instead of the old time;
                    // with no stored tokens, the retry still runs.
                    t.expiresAtMs = 0;
                    auth.store().saveTokens(t);
                }
                // retried=true limits this to one extra request; a second 401 falls through to the
                // code below.
                return run(query, variables, true);   // one refresh retry
            }
            // auth.expire is reached only on the second consecutive 401 within one call.
            auth.expire();
            throw new CustomerAccountAuth.AccountException(
                CustomerAccountAuth.Failure.SESSION_EXPIRED, "graphql 401");
        }
        // Any other non-200 status, such as 500, becomes SERVER with the status in the message.
        if (r.status != 200) {
            throw new CustomerAccountAuth.AccountException(
                CustomerAccountAuth.Failure.SERVER, "graphql " + r.status);
        }
        try {
            JSONObject json = new JSONObject(r.body);
            JSONArray errors = json.optJSONArray("errors");
            // A response carrying any errors fails as a whole, even if it also has data.
            if (errors != null && errors.length() > 0) {
                // THROTTLED cost extension surfaces as a typed error.
                for (int i = 0; i < errors.length(); i++) {
                    JSONObject err = errors.optJSONObject(i);
                    JSONObject ext = err == null ? null : err.optJSONObject("extensions");
                    if (ext != null && "THROTTLED".equals(ext.optString("code"))) {
                        throw new CustomerAccountAuth.AccountException(
                            CustomerAccountAuth.Failure.THROTTLED, "cost throttled");
                    }
                }
                // Errors without a THROTTLED code, or with no extensions, become one generic
                // SERVER error and their messages are not kept.
                throw new CustomerAccountAuth.AccountException(
                    CustomerAccountAuth.Failure.SERVER, "graphql errors");
            }
            JSONObject data = json.optJSONObject("data");
            if (data == null) {
                throw new CustomerAccountAuth.AccountException(
                    CustomerAccountAuth.Failure.SERVER, "graphql no data");
            }
            return data;
        } catch (CustomerAccountAuth.AccountException e) {
            // Rethrown unchanged so the generic catch below does not turn the THROTTLED or SERVER
            // errors raised in this block into "graphql parse".
            throw e;
        } catch (Exception e) {
            // Covers a response body that does not parse as a JSON object.
            throw new CustomerAccountAuth.AccountException(CustomerAccountAuth.Failure.SERVER, "graphql parse");
        }
    }
}
