/*
 * Builds one GraphQL request that reads the same list of setting names at four levels at once
 * (location, retailer, account and global), each through an aliased settings connection, and maps
 * the reply into typed objects. Callers make the query with the constructor or the Builder, and
 * the Variables object then carries the names and the two ids that the query text refers to. On
 * the way back, Data.Mapper reads each alias through its own chain of mappers, from level to edges
 * to node. Every class also has a marshaller that writes the same fields back in the same order.
 * The query text and the ResponseField arrays describe the same fields and arguments, so a change
 * to one has to be made in the other.
 */
package com.peltenor.graphql.queries.settings;

import com.apollographql.apollo.api.InputFieldMarshaller;
import com.apollographql.apollo.api.Operation;
import com.apollographql.apollo.api.OperationName;
import com.apollographql.apollo.api.Query;
import com.apollographql.apollo.api.ResponseField;
import com.apollographql.apollo.api.ResponseFieldMapper;
import com.apollographql.apollo.api.ResponseFieldMarshaller;
import com.apollographql.apollo.api.ResponseReader;
import com.apollographql.apollo.api.internal.UnmodifiableMapBuilder;
import com.apollographql.apollo.api.internal.Utils;
import com.fluentretail.graphql.type.CustomType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads the named settings at each level: location, retailer, account and global. Written in the
 * form the Apollo code generator gives a query.
 */
public final class GetSettingsQuery implements Query<GetSettingsQuery.Data, GetSettingsQuery.Data, GetSettingsQuery.Variables> {
  /**
   * Appended after each settings call so that all four aliases select the same edges, node, id,
   * name, value and lobValue. It both opens and closes the selection brace, so each call plus this
   * string forms one complete field.
   */
  private static final String SETTINGS_SELECTION = " {\n"
      + "    edges {\n"
      + "      node {\n"
      + "        id\n"
      + "        name\n"
      + "        value\n"
      + "        lobValue\n"
      + "      }\n"
      + "    }\n"
      + "  }\n";

  /**
   * The location and retailer levels take their context id from variables, while account and
   * global pass 0 literally, and each asks for the first 100 settings that match the names. For
   * example, with retailerId 5 the retailer alias is resolved as settings(..., context:
   * "RETAILER", contextId: 5, first: 100).
   */
  public static final String OPERATION_DEFINITION = "query GetSettings($settingsNames: [String], $retailerId: Int, $locationId: Int) {\n"
      + "  location: settings(name: $settingsNames, context: \"LOCATION\", contextId: $locationId, first: 100)" + SETTINGS_SELECTION
      + "  retailer: settings(name: $settingsNames, context: \"RETAILER\", contextId: $retailerId, first: 100)" + SETTINGS_SELECTION
      + "  account: settings(name: $settingsNames, context: \"ACCOUNT\", contextId: 0, first: 100)" + SETTINGS_SELECTION
      + "  global: settings(name: $settingsNames, context: \"GLOBAL\", contextId: 0, first: 100)" + SETTINGS_SELECTION
      + "}";

  public static final String QUERY_DOCUMENT = OPERATION_DEFINITION;

  private static final OperationName OPERATION_NAME = new OperationName() {
    @Override
    public String name() {
      return "GetSettings";
    }
  };

  /**
   * Built once in the constructor and returned unchanged by variables(), so a query object always
   * sends the values it was made with.
   */
  private final GetSettingsQuery.Variables variables;

  /**
   * Any argument may be null, and the values go straight into Variables without checks.
   */
  public GetSettingsQuery(@Nullable List<String> settingsNames, @Nullable Integer retailerId,
      @Nullable Integer locationId) {
    variables = new GetSettingsQuery.Variables(settingsNames, retailerId, locationId);
  }

  @Override
  public String operationId() {
    return "GetSettings";
  }

  @Override
  public String queryDocument() {
    return QUERY_DOCUMENT;
  }

  @Override
  public GetSettingsQuery.Data wrapData(GetSettingsQuery.Data data) {
    return data;
  }

  @Override
  public GetSettingsQuery.Variables variables() {
    return variables;
  }

  @Override
  public ResponseFieldMapper<GetSettingsQuery.Data> responseFieldMapper() {
    return new Data.Mapper();
  }

  /**
   * Returns a Builder with every value unset, and build() passes any unset value on as null.
   */
  public static Builder builder() {
    return new Builder();
  }

  @Override
  public OperationName name() {
    return OPERATION_NAME;
  }

  /**
   * Builds the ResponseField for one aliased settings call, giving its arguments the same way the
   * query text gives them. A String contextId names a variable and becomes a map of kind Variable
   * with that name, while any other value is kept as a literal. So settingsField("retailer",
   * "RETAILER", "retailerId") makes contextId a reference to $retailerId, while
   * settingsField("account", "ACCOUNT", 0) makes it the number 0. The name argument always refers
   * to the settingsNames variable, first is always 100, and the field is marked nullable.
   */
  private static ResponseField settingsField(String alias, String context, Object contextId) {
    Object contextIdArgument = contextId instanceof String
        ? new UnmodifiableMapBuilder<String, Object>(2).put("kind", "Variable").put("variableName", contextId).build()
        : contextId;
    return ResponseField.forObject(alias, "settings", new UnmodifiableMapBuilder<String, Object>(4)
        .put("name", new UnmodifiableMapBuilder<String, Object>(2).put("kind", "Variable").put("variableName", "settingsNames").build())
        .put("context", context)
        .put("contextId", contextIdArgument)
        .put("first", 100)
        .build(), true, Collections.<ResponseField.Condition>emptyList());
  }

  /**
   * Collects the three values one setter at a time. Each setter returns the same Builder so calls
   * can be chained, and a later call to a setter replaces the earlier value.
   */
  public static final class Builder {
    private @Nullable List<String> settingsNames;

    private @Nullable Integer retailerId;

    private @Nullable Integer locationId;

    Builder() {
    }

    public Builder settingsNames(@Nullable List<String> settingsNames) {
      this.settingsNames = settingsNames;
      return this;
    }

    public Builder retailerId(@Nullable Integer retailerId) {
      this.retailerId = retailerId;
      return this;
    }

    public Builder locationId(@Nullable Integer locationId) {
      this.locationId = locationId;
      return this;
    }

    /**
     * Can be called more than once, and each call makes a new query from the values set so far.
     */
    public GetSettingsQuery build() {
      return new GetSettingsQuery(settingsNames, retailerId, locationId);
    }
  }

  /**
   * Holds the three values that the query text declares as $settingsNames, $retailerId and
   * $locationId, both as typed fields and as a name-to-value map.
   */
  public static final class Variables extends Operation.Variables {
    private final @Nullable List<String> settingsNames;

    private final @Nullable Integer retailerId;

    private final @Nullable Integer locationId;

    /**
     * Filled in the constructor in the order the query declares the variables. A LinkedHashMap
     * keeps that order and accepts the null values that unset arguments produce. Because the field
     * is transient, Java serialization leaves it out.
     */
    private final transient Map<String, Object> valueMap = new LinkedHashMap<>();

    Variables(@Nullable List<String> settingsNames, @Nullable Integer retailerId,
        @Nullable Integer locationId) {
      this.settingsNames = settingsNames;
      this.retailerId = retailerId;
      this.locationId = locationId;
      this.valueMap.put("settingsNames", settingsNames);
      this.valueMap.put("retailerId", retailerId);
      this.valueMap.put("locationId", locationId);
    }

    public @Nullable List<String> settingsNames() {
      return settingsNames;
    }

    public @Nullable Integer retailerId() {
      return retailerId;
    }

    public @Nullable Integer locationId() {
      return locationId;
    }

    @Override
    public Map<String, Object> valueMap() {
      // Hands out a read-only view rather than the map itself, so callers can read the values but
      // not change them.
      return Collections.unmodifiableMap(valueMap);
    }

    @Override
    public InputFieldMarshaller marshaller() {
      // Writes the same three variables as the map, by name. A null name list is written as null
      // rather than as an empty list. Otherwise each name is written as one string item in list
      // order, so ["a", "b"] becomes a two-item list.
      return writer -> {
        writer.writeList("settingsNames", settingsNames == null ? null : listItemWriter -> {
          for (String value : settingsNames) {
            listItemWriter.writeString(value);
          }
        });
        writer.writeInt("retailerId", retailerId);
        writer.writeInt("locationId", locationId);
      };
    }
  }

  /**
   * Top level of the reply, with one object for each of the four aliases. Any of them may be null
   * because the settings fields are declared nullable.
   */
  public static class Data implements Operation.Data {
    /**
     * Order matters here: the marshaller and the Mapper both pick fields by index (0 location, 1
     * retailer, 2 account, 3 global). The variable names passed here must match the ones declared
     * in the query text.
     */
    static final ResponseField[] $responseFields = {
      settingsField("location", "LOCATION", "locationId"),
      settingsField("retailer", "RETAILER", "retailerId"),
      settingsField("account", "ACCOUNT", 0),
      settingsField("global", "GLOBAL", 0)
    };

    final @Nullable Location location;

    final @Nullable Retailer retailer;

    final @Nullable Account account;

    final @Nullable Global global;

    public Data(@Nullable Location location, @Nullable Retailer retailer, @Nullable Account account,
        @Nullable Global global) {
      this.location = location;
      this.retailer = retailer;
      this.account = account;
      this.global = global;
    }

    public @Nullable Location location() {
      return this.location;
    }

    public @Nullable Retailer retailer() {
      return this.retailer;
    }

    public @Nullable Account account() {
      return this.account;
    }

    public @Nullable Global global() {
      return this.global;
    }

    @Override
    public ResponseFieldMarshaller marshaller() {
      // Writes each alias in the same index order as $responseFields. A null level is written as
      // null instead of calling its marshaller.
      return writer -> {
        writer.writeObject($responseFields[0], location != null ? location.marshaller() : null);
        writer.writeObject($responseFields[1], retailer != null ? retailer.marshaller() : null);
        writer.writeObject($responseFields[2], account != null ? account.marshaller() : null);
        writer.writeObject($responseFields[3], global != null ? global.marshaller() : null);
      };
    }

    /**
     * Each level has its own mapper, made once per Data.Mapper and reused on every call to map.
     */
    public static final class Mapper implements ResponseFieldMapper<Data> {
      final Location.Mapper locationFieldMapper = new Location.Mapper();

      final Retailer.Mapper retailerFieldMapper = new Retailer.Mapper();

      final Account.Mapper accountFieldMapper = new Account.Mapper();

      final Global.Mapper globalFieldMapper = new Global.Mapper();

      @Override
      public Data map(ResponseReader reader) {
        // Each readObject hands the nested reader to that level's mapper. The levels are read in
        // field order, and the four results go into Data in the constructor's parameter order.
        final Location location = reader.readObject($responseFields[0], locationFieldMapper::map);
        final Retailer retailer = reader.readObject($responseFields[1], retailerFieldMapper::map);
        final Account account = reader.readObject($responseFields[2], accountFieldMapper::map);
        final Global global = reader.readObject($responseFields[3], globalFieldMapper::map);
        return new Data(location, retailer, account, global);
      }
    }
  }

  /**
   * Location level of the reply, holding the edges of its settings connection. The edges list
   * itself is required, so the constructor rejects null, but an empty list is allowed.
   */
  public static class Location {
    static final ResponseField[] $responseFields = {
      ResponseField.forList("edges", "edges", null, false, Collections.<ResponseField.Condition>emptyList())
    };

    final @Nonnull List<Edge> edges;

    public Location(@Nonnull List<Edge> edges) {
      this.edges = Utils.checkNotNull(edges, "edges == null");
    }

    public @Nonnull List<Edge> edges() {
      return this.edges;
    }

    public ResponseFieldMarshaller marshaller() {
      // Writes the edges field as a list, casting each item back to Edge to get its marshaller.
      return writer -> writer.writeList($responseFields[0], edges,
          (value, listItemWriter) -> listItemWriter.writeObject(((Edge) value).marshaller()));
    }

    public static final class Mapper implements ResponseFieldMapper<Location> {
      final Edge.Mapper edgeFieldMapper = new Edge.Mapper();

      @Override
      public Location map(ResponseReader reader) {
        // Reads the edges list and builds each item with the one Edge.Mapper that this mapper
        // holds.
        final List<Edge> edges = reader.readList($responseFields[0],
            listItemReader -> listItemReader.readObject(edgeFieldMapper::map));
        return new Location(edges);
      }
    }
  }

  /**
   * One edge of the location connection, wrapping exactly one required node; the constructor
   * rejects a null node.
   */
  public static class Edge {
    static final ResponseField[] $responseFields = {
      ResponseField.forObject("node", "node", null, false, Collections.<ResponseField.Condition>emptyList())
    };

    final @Nonnull Node node;

    public Edge(@Nonnull Node node) {
      this.node = Utils.checkNotNull(node, "node == null");
    }

    public @Nonnull Node node() {
      return this.node;
    }

    public ResponseFieldMarshaller marshaller() {
      return writer -> writer.writeObject($responseFields[0], node.marshaller());
    }

    public static final class Mapper implements ResponseFieldMapper<Edge> {
      final Node.Mapper nodeFieldMapper = new Node.Mapper();

      @Override
      public Edge map(ResponseReader reader) {
        // Reads the node object through Node.Mapper. If a null node reaches the Edge constructor,
        // the constructor throws.
        return new Edge(reader.readObject($responseFields[0], nodeFieldMapper::map));
      }
    }
  }

  /**
   * A single location-level setting. Only id is required, and name, value and lobValue may be
   * null. lobValue is declared with CustomType.JSON and kept as a plain Object, so its class is
   * whatever the adapter registered for that type produces.
   */
  public static class Node {
    static final ResponseField[] $responseFields = {
      ResponseField.forString("id", "id", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("name", "name", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("value", "value", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forCustomType("lobValue", "lobValue", null, true, CustomType.JSON, Collections.<ResponseField.Condition>emptyList())
    };

    final @Nonnull String id;

    final @Nullable String name;

    final @Nullable String value;

    final @Nullable Object lobValue;

    public Node(@Nonnull String id, @Nullable String name, @Nullable String value,
        @Nullable Object lobValue) {
      this.id = Utils.checkNotNull(id, "id == null");
      this.name = name;
      this.value = value;
      this.lobValue = lobValue;
    }

    public @Nonnull String id() {
      return this.id;
    }

    public @Nullable String name() {
      return this.name;
    }

    public @Nullable String value() {
      return this.value;
    }

    public @Nullable Object lobValue() {
      return this.lobValue;
    }

    public ResponseFieldMarshaller marshaller() {
      // Writes the four fields in declaration order. The cast on index 3 holds because that entry
      // was built with forCustomType, and moving another field to that index would make the cast
      // fail.
      return writer -> {
        writer.writeString($responseFields[0], id);
        writer.writeString($responseFields[1], name);
        writer.writeString($responseFields[2], value);
        writer.writeCustom((ResponseField.CustomTypeField) $responseFields[3], lobValue);
      };
    }

    public static final class Mapper implements ResponseFieldMapper<Node> {
      @Override
      public Node map(ResponseReader reader) {
        // Reads fields by index from $responseFields, so these indexes must stay in step with the
        // array. The id value goes through the constructor's null check.
        final String id = reader.readString($responseFields[0]);
        final String name = reader.readString($responseFields[1]);
        final String value = reader.readString($responseFields[2]);
        final Object lobValue = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[3]);
        return new Node(id, name, value, lobValue);
      }
    }
  }

  /**
   * Retailer level, with the same shape as Location but its own Edge1 and Node1 classes.
   */
  public static class Retailer {
    static final ResponseField[] $responseFields = {
      ResponseField.forList("edges", "edges", null, false, Collections.<ResponseField.Condition>emptyList())
    };

    final @Nonnull List<Edge1> edges;

    public Retailer(@Nonnull List<Edge1> edges) {
      this.edges = Utils.checkNotNull(edges, "edges == null");
    }

    public @Nonnull List<Edge1> edges() {
      return this.edges;
    }

    public ResponseFieldMarshaller marshaller() {
      return writer -> writer.writeList($responseFields[0], edges,
          (value, listItemWriter) -> listItemWriter.writeObject(((Edge1) value).marshaller()));
    }

    public static final class Mapper implements ResponseFieldMapper<Retailer> {
      final Edge1.Mapper edgeFieldMapper = new Edge1.Mapper();

      @Override
      public Retailer map(ResponseReader reader) {
        // Reads the retailer edges with the single Edge1.Mapper this mapper holds. A null list
        // fails in the Retailer constructor.
        final List<Edge1> edges = reader.readList($responseFields[0],
            listItemReader -> listItemReader.readObject(edgeFieldMapper::map));
        return new Retailer(edges);
      }
    }
  }

  /**
   * One retailer edge, whose node is required and checked in the constructor.
   */
  public static class Edge1 {
    static final ResponseField[] $responseFields = {
      ResponseField.forObject("node", "node", null, false, Collections.<ResponseField.Condition>emptyList())
    };

    final @Nonnull Node1 node;

    public Edge1(@Nonnull Node1 node) {
      this.node = Utils.checkNotNull(node, "node == null");
    }

    public @Nonnull Node1 node() {
      return this.node;
    }

    public ResponseFieldMarshaller marshaller() {
      return writer -> writer.writeObject($responseFields[0], node.marshaller());
    }

    public static final class Mapper implements ResponseFieldMapper<Edge1> {
      final Node1.Mapper nodeFieldMapper = new Node1.Mapper();

      @Override
      public Edge1 map(ResponseReader reader) {
        return new Edge1(reader.readObject($responseFields[0], nodeFieldMapper::map));
      }
    }
  }

  /**
   * A retailer-level setting with the same fields and null rules as Node: id is required, while
   * name, value and lobValue are optional.
   */
  public static class Node1 {
    static final ResponseField[] $responseFields = {
      ResponseField.forString("id", "id", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("name", "name", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("value", "value", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forCustomType("lobValue", "lobValue", null, true, CustomType.JSON, Collections.<ResponseField.Condition>emptyList())
    };

    final @Nonnull String id;

    final @Nullable String name;

    final @Nullable String value;

    final @Nullable Object lobValue;

    public Node1(@Nonnull String id, @Nullable String name, @Nullable String value,
        @Nullable Object lobValue) {
      this.id = Utils.checkNotNull(id, "id == null");
      this.name = name;
      this.value = value;
      this.lobValue = lobValue;
    }

    public @Nonnull String id() {
      return this.id;
    }

    public @Nullable String name() {
      return this.name;
    }

    public @Nullable String value() {
      return this.value;
    }

    public @Nullable Object lobValue() {
      return this.lobValue;
    }

    public ResponseFieldMarshaller marshaller() {
      return writer -> {
        writer.writeString($responseFields[0], id);
        writer.writeString($responseFields[1], name);
        writer.writeString($responseFields[2], value);
        // The cast on index 3 relies on that entry being the forCustomType field, as in Node.
        writer.writeCustom((ResponseField.CustomTypeField) $responseFields[3], lobValue);
      };
    }

    public static final class Mapper implements ResponseFieldMapper<Node1> {
      @Override
      public Node1 map(ResponseReader reader) {
        final String id = reader.readString($responseFields[0]);
        final String name = reader.readString($responseFields[1]);
        final String value = reader.readString($responseFields[2]);
        final Object lobValue = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[3]);
        return new Node1(id, name, value, lobValue);
      }
    }
  }

  /**
   * Account level, built from the field whose contextId is the literal 0. It has the same shape as
   * Location, with Edge2 and Node2.
   */
  public static class Account {
    static final ResponseField[] $responseFields = {
      ResponseField.forList("edges", "edges", null, false, Collections.<ResponseField.Condition>emptyList())
    };

    final @Nonnull List<Edge2> edges;

    public Account(@Nonnull List<Edge2> edges) {
      this.edges = Utils.checkNotNull(edges, "edges == null");
    }

    public @Nonnull List<Edge2> edges() {
      return this.edges;
    }

    public ResponseFieldMarshaller marshaller() {
      return writer -> writer.writeList($responseFields[0], edges,
          (value, listItemWriter) -> listItemWriter.writeObject(((Edge2) value).marshaller()));
    }

    public static final class Mapper implements ResponseFieldMapper<Account> {
      final Edge2.Mapper edgeFieldMapper = new Edge2.Mapper();

      @Override
      public Account map(ResponseReader reader) {
        // Each list item is read with the shared Edge2.Mapper, and the list as a whole must not be
        // null.
        final List<Edge2> edges = reader.readList($responseFields[0],
            listItemReader -> listItemReader.readObject(edgeFieldMapper::map));
        return new Account(edges);
      }
    }
  }

  /**
   * One account edge, wrapping a required Node2.
   */
  public static class Edge2 {
    static final ResponseField[] $responseFields = {
      ResponseField.forObject("node", "node", null, false, Collections.<ResponseField.Condition>emptyList())
    };

    final @Nonnull Node2 node;

    public Edge2(@Nonnull Node2 node) {
      this.node = Utils.checkNotNull(node, "node == null");
    }

    public @Nonnull Node2 node() {
      return this.node;
    }

    public ResponseFieldMarshaller marshaller() {
      return writer -> writer.writeObject($responseFields[0], node.marshaller());
    }

    public static final class Mapper implements ResponseFieldMapper<Edge2> {
      final Node2.Mapper nodeFieldMapper = new Node2.Mapper();

      @Override
      public Edge2 map(ResponseReader reader) {
        return new Edge2(reader.readObject($responseFields[0], nodeFieldMapper::map));
      }
    }
  }

  /**
   * An account-level setting, in which id is required and the other three fields may be null.
   */
  public static class Node2 {
    static final ResponseField[] $responseFields = {
      ResponseField.forString("id", "id", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("name", "name", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("value", "value", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forCustomType("lobValue", "lobValue", null, true, CustomType.JSON, Collections.<ResponseField.Condition>emptyList())
    };

    final @Nonnull String id;

    final @Nullable String name;

    final @Nullable String value;

    final @Nullable Object lobValue;

    public Node2(@Nonnull String id, @Nullable String name, @Nullable String value,
        @Nullable Object lobValue) {
      this.id = Utils.checkNotNull(id, "id == null");
      this.name = name;
      this.value = value;
      this.lobValue = lobValue;
    }

    public @Nonnull String id() {
      return this.id;
    }

    public @Nullable String name() {
      return this.name;
    }

    public @Nullable String value() {
      return this.value;
    }

    public @Nullable Object lobValue() {
      return this.lobValue;
    }

    public ResponseFieldMarshaller marshaller() {
      return writer -> {
        writer.writeString($responseFields[0], id);
        writer.writeString($responseFields[1], name);
        writer.writeString($responseFields[2], value);
        writer.writeCustom((ResponseField.CustomTypeField) $responseFields[3], lobValue);
      };
    }

    public static final class Mapper implements ResponseFieldMapper<Node2> {
      @Override
      public Node2 map(ResponseReader reader) {
        // Read order follows $responseFields index by index. The id must come back non-null, or
        // the constructor throws.
        final String id = reader.readString($responseFields[0]);
        final String name = reader.readString($responseFields[1]);
        final String value = reader.readString($responseFields[2]);
        final Object lobValue = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[3]);
        return new Node2(id, name, value, lobValue);
      }
    }
  }

  /**
   * Global level, also queried with contextId 0. It has the same shape as the other levels, with
   * Edge3 and Node3.
   */
  public static class Global {
    static final ResponseField[] $responseFields = {
      ResponseField.forList("edges", "edges", null, false, Collections.<ResponseField.Condition>emptyList())
    };

    final @Nonnull List<Edge3> edges;

    public Global(@Nonnull List<Edge3> edges) {
      this.edges = Utils.checkNotNull(edges, "edges == null");
    }

    public @Nonnull List<Edge3> edges() {
      return this.edges;
    }

    public ResponseFieldMarshaller marshaller() {
      return writer -> writer.writeList($responseFields[0], edges,
          (value, listItemWriter) -> listItemWriter.writeObject(((Edge3) value).marshaller()));
    }

    public static final class Mapper implements ResponseFieldMapper<Global> {
      final Edge3.Mapper edgeFieldMapper = new Edge3.Mapper();

      @Override
      public Global map(ResponseReader reader) {
        // Builds every global edge with the one Edge3.Mapper held here.
        final List<Edge3> edges = reader.readList($responseFields[0],
            listItemReader -> listItemReader.readObject(edgeFieldMapper::map));
        return new Global(edges);
      }
    }
  }

  /**
   * One global edge, wrapping a required Node3.
   */
  public static class Edge3 {
    static final ResponseField[] $responseFields = {
      ResponseField.forObject("node", "node", null, false, Collections.<ResponseField.Condition>emptyList())
    };

    final @Nonnull Node3 node;

    public Edge3(@Nonnull Node3 node) {
      this.node = Utils.checkNotNull(node, "node == null");
    }

    public @Nonnull Node3 node() {
      return this.node;
    }

    public ResponseFieldMarshaller marshaller() {
      return writer -> writer.writeObject($responseFields[0], node.marshaller());
    }

    public static final class Mapper implements ResponseFieldMapper<Edge3> {
      final Node3.Mapper nodeFieldMapper = new Node3.Mapper();

      @Override
      public Edge3 map(ResponseReader reader) {
        return new Edge3(reader.readObject($responseFields[0], nodeFieldMapper::map));
      }
    }
  }

  /**
   * A global-level setting, with the same four fields and null rules as the other node classes.
   */
  public static class Node3 {
    static final ResponseField[] $responseFields = {
      ResponseField.forString("id", "id", null, false, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("name", "name", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forString("value", "value", null, true, Collections.<ResponseField.Condition>emptyList()),
      ResponseField.forCustomType("lobValue", "lobValue", null, true, CustomType.JSON, Collections.<ResponseField.Condition>emptyList())
    };

    final @Nonnull String id;

    final @Nullable String name;

    final @Nullable String value;

    final @Nullable Object lobValue;

    public Node3(@Nonnull String id, @Nullable String name, @Nullable String value,
        @Nullable Object lobValue) {
      this.id = Utils.checkNotNull(id, "id == null");
      this.name = name;
      this.value = value;
      this.lobValue = lobValue;
    }

    public @Nonnull String id() {
      return this.id;
    }

    public @Nullable String name() {
      return this.name;
    }

    public @Nullable String value() {
      return this.value;
    }

    public @Nullable Object lobValue() {
      return this.lobValue;
    }

    public ResponseFieldMarshaller marshaller() {
      return writer -> {
        writer.writeString($responseFields[0], id);
        writer.writeString($responseFields[1], name);
        writer.writeString($responseFields[2], value);
        // Written through the custom-type field so that the JSON adapter, not the string writer,
        // handles lobValue.
        writer.writeCustom((ResponseField.CustomTypeField) $responseFields[3], lobValue);
      };
    }

    public static final class Mapper implements ResponseFieldMapper<Node3> {
      @Override
      public Node3 map(ResponseReader reader) {
        final String id = reader.readString($responseFields[0]);
        final String name = reader.readString($responseFields[1]);
        final String value = reader.readString($responseFields[2]);
        final Object lobValue = reader.readCustomType((ResponseField.CustomTypeField) $responseFields[3]);
        // Hands the four values to the constructor, which rejects a null id.
        return new Node3(id, name, value, lobValue);
      }
    }
  }
}
